// Stand-in for Minecraft's IntTag: only what Buildprint calls.
package net.minecraft.nbt;

public final class IntTag {
    private IntTag() {}

    public static Tag valueOf(int value) {
        return new ValueTag(Tag.TAG_INT, value);
    }
}
