// Stand-in for Minecraft's FloatTag: only what Buildprint calls.
package net.minecraft.nbt;

public final class FloatTag {
    private FloatTag() {}

    public static Tag valueOf(float value) {
        return new ValueTag(Tag.TAG_FLOAT, value);
    }
}
