// Stand-in for Minecraft's SharedConstants: only what Buildprint calls.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("26.2");

    private SharedConstants() {}

    /** The game version the stand-in stands for. */
    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
