// Stand-in for Minecraft's StringTag: only what Buildprint calls.
package net.minecraft.nbt;

public final class StringTag {
    private StringTag() {}

    /**
     * Gives a ValueTag, not a StringTag, unlike Minecraft, so a test for StringTag never matches.
     */
    public static Tag valueOf(String value) {
        return new ValueTag(Tag.TAG_STRING, value);
    }
}
