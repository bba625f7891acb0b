package com.brivezo.client.render;

import com.brivezo.schematic.model.Schematic;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Per-frame description of one preview slot: the panel's screen rect, the scissor rect to clip it to,
 * the schematic and the camera.
 */
public record SchematicPipState(
        int x0, int y0, int x1, int y1,
        int sx0, int sy0, int sx1, int sy1,
        Schematic schematic, float yaw, float pitch, float zoom, float panX, float panY
) implements PictureInPictureRenderState {

    /** Scissor rect equal to the panel rect. */
    public SchematicPipState(int x0, int y0, int x1, int y1,
                             Schematic schematic, float yaw, float pitch, float zoom, float panX, float panY) {
        // Use the panel rect as the scissor rect so the preview clips to exactly its own panel.
        this(x0, y0, x1, y1, x0, y0, x1, y1, schematic, yaw, pitch, zoom, panX, panY);
    }

    @Override public float scale() { return 1f; }
    /**
     * ScreenRectangle takes origin plus size, so the corners become width and height. x1 and y1
     * are expected to be at least x0 and y0.
     */
    @Override public ScreenRectangle bounds() { return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0); }
    @Override public ScreenRectangle scissorArea() { return new ScreenRectangle(sx0, sy0, sx1 - sx0, sy1 - sy0); }
}
