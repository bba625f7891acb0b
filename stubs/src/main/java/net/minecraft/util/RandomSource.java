// Stand-in for Minecraft's RandomSource: only what Buildprint calls.
package net.minecraft.util;

public final class RandomSource {
    private RandomSource() {}

    public static RandomSource create() {
        return new RandomSource();
    }

    /** The stand-in's models have no random variants, so the seed is not used. */
    public static RandomSource create(long seed) {
        return new RandomSource();
    }
}
