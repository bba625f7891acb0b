/*
 * Forwards each call unchanged to blitSprite, using the GUI_TEXTURED pipeline for whole and
 * partial sprites and CROSSHAIR for crosshairs. GuiSprites looks up static methods with these
 * names and exact parameter lists, so the signatures must stay as they are.
 */
package com.brivezo.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Sprite blits using the {@code GUI_TEXTURED} and {@code CROSSHAIR} pipelines.
 */
public final class GuiSprites262 {
    private GuiSprites262() {
    }

    public static void blit(GuiGraphicsExtractor ctx, Identifier sprite, int x, int y, int w, int h) {
        ctx.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, w, h);
    }

    public static void blitRegion(GuiGraphicsExtractor ctx, Identifier sprite,
                                  int texW, int texH, int u, int v, int x, int y, int w, int h) {
        // texW and texH give the full sprite size; u and v pick the window's top-left corner.
        ctx.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, texW, texH, u, v, x, y, w, h);
    }

    public static void crosshair(GuiGraphicsExtractor ctx, Identifier sprite, int x, int y, int w, int h) {
        ctx.blitSprite(RenderPipelines.CROSSHAIR, sprite, x, y, w, h);
    }
}
