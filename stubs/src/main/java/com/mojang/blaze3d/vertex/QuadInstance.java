// Stand-in for Blaze3D's QuadInstance: the per-quad colour, light and overlay a baked quad is drawn with.
package com.mojang.blaze3d.vertex;

public final class QuadInstance {
    private int color = 0xFFFFFFFF;
    private int lightCoords;
    private int overlayCoords;

    public void setColor(int argb) {
        color = argb;
    }

    public void setLightCoords(int lightCoords) {
        this.lightCoords = lightCoords;
    }

    public void setOverlayCoords(int overlayCoords) {
        this.overlayCoords = overlayCoords;
    }

    /** Stand-in only: the ARGB colour. */
    public int color() {
        return color;
    }
}
