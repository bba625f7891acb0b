// Stand-in for Minecraft's OverlayTexture: the packed "no overlay" coordinates vertices carry.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /**
     * Zero here, while the game's NO_OVERLAY is a packed nonzero value.
     */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {}
}
