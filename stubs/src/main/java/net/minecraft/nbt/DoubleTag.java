// Stand-in for Minecraft's DoubleTag: only what Buildprint calls.
package net.minecraft.nbt;

public final class DoubleTag {
    private DoubleTag() {}

    public static Tag valueOf(double value) {
        return new ValueTag(Tag.TAG_DOUBLE, value);
    }
}
