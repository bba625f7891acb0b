package com.brivezo.client.render;

import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Matrix4f;

/**
 * Renders a {@link SchematicPipState} into its picture-in-picture texture: the schematic is fitted to the
 * panel, oriented by the preview's yaw, pitch, zoom and pan, and submitted through
 * {@link SchematicGhostRenderer}.
 */
public class SchematicPipRenderer extends PictureInPictureRenderer<SchematicPipState> {

    /** Schematics with more blocks than this are not previewed. */
    public static final long MAX_PREVIEW_BLOCKS = 750_000L;

    /** True when a schematic has too many blocks to preview. */
    public static boolean tooLargeToPreview(long blockCount) {
        // Strictly greater: a schematic of exactly 750,000 blocks is still previewed.
        return blockCount > MAX_PREVIEW_BLOCKS;
    }

    /* ── throttle: don't re-render an unchanged view ── */
    /** State of the last rendered frame; an unchanged view reuses the texture instead of rendering again. */
    private Schematic lastSchematic;
    private float lastYaw, lastPitch, lastZoom, lastPanX, lastPanY;
    private int lastX0, lastY0, lastX1, lastY1;
    private boolean rendered;
    private long lastRenderNanos;
    /** How long an unchanged view of a still-loading preview keeps its texture before it is rendered again. */
    private static final long STREAM_REFRESH_NANOS = 150_000_000L;

    @Override
    public Class<SchematicPipState> getRenderStateClass() {
        return SchematicPipState.class;
    }

    @Override
    protected String getTextureLabel() {
        return "buildprint_preview";
    }

    /** Reuse the texture while the view is unchanged; an incomplete preview is refreshed periodically. */
    @Override
    protected boolean textureIsReadyToBlit(SchematicPipState s) {
        // The schematic is compared by identity, so an equal but different instance renders again.
        // Before the first render, rendered is false and the check always fails.
        boolean viewUnchanged = rendered && s.schematic() == lastSchematic
                && s.yaw() == lastYaw && s.pitch() == lastPitch && s.zoom() == lastZoom
                && s.panX() == lastPanX && s.panY() == lastPanY
                && s.x0() == lastX0 && s.y0() == lastY0 && s.x1() == lastX1 && s.y1() == lastY1;
        if (!viewUnchanged) return false;
        // A complete preview never changes for the same view.
        // An incomplete one is re-rendered at most every STREAM_REFRESH_NANOS while the view is unchanged.
        if (SchematicGhostRenderer.previewComplete(s.schematic())) return true;
        // Comparing a nanoTime difference rather than two absolute times stays correct if the
        // counter wraps.
        return System.nanoTime() - lastRenderNanos < STREAM_REFRESH_NANOS;
    }

    private void rememberRendered(SchematicPipState s) {
        lastSchematic = s.schematic();
        lastYaw = s.yaw(); lastPitch = s.pitch(); lastZoom = s.zoom();
        lastPanX = s.panX(); lastPanY = s.panY();
        lastX0 = s.x0(); lastY0 = s.y0(); lastX1 = s.x1(); lastY1 = s.y1();
        rendered = true;
        lastRenderNanos = System.nanoTime();
    }

    @Override
    protected void renderToTexture(SchematicPipState state, PoseStack pose, SubmitNodeCollector collector) {
        Schematic schematic = state.schematic();
        if (schematic == null) return;
        SchematicBlocks b = schematic.blocks();
        // An empty dimension returns before rememberRendered, so nothing is recorded and the next
        // frame tries again.
        if (b.width == 0 || b.height == 0 || b.length == 0) return;
        if (tooLargeToPreview(schematic.blockCount())) return;

        // The texture is in physical pixels, so scale the panel's GUI size by the GUI scale
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // For example, a 200-wide panel at GUI scale 2 gives a 400-pixel-wide texture.
        float w = (float) ((state.x1() - state.x0()) * guiScale);
        float h = (float) ((state.y1() - state.y0()) * guiScale);

        // Center the model on its bounds so it rotates around its middle
        float[] bb = SchematicGhostRenderer.previewBounds(Minecraft.getInstance(), schematic);
        // A null bounds result draws nothing and leaves the last recorded view, so the next frame
        // retries.
        if (bb == null) return;
        float ew = bb[3] - bb[0], eh = bb[4] - bb[1], el = bb[5] - bb[2];
        float cx = (bb[0] + bb[3]) / 2f, cy = (bb[1] + bb[4]) / 2f, cz = (bb[2] + bb[5]) / 2f;
        // Fit the larger of the height and the horizontal diagonal into the texture
        float horizontal = (float) Math.sqrt((double) ew * ew + (double) el * el);
        // The floor of 1 keeps a tiny or flat model from dividing by near zero. For 30x10x40
        // bounds, the horizontal diagonal is 50, so the bound is 50.
        float bound = Math.max(1f, Math.max(eh, horizontal));
        // With a 400x300 texture and zoom 1, this gives 300 / 50 * 0.9 = 5.4 pixels per block. The
        // 0.90 leaves a margin around the model.
        float fit = Math.min(w, h) / bound * 0.90f * state.zoom();

        // Orthographic view: panned texture center, Y flipped, pitch then yaw around the bounds' center
        Matrix4f view = new Matrix4f()
                .translate(w / 2f + state.panX(), h / 2f + state.panY(), 0f)
                .scale(fit, -fit, fit)
                .rotateX((float) Math.toRadians(state.pitch()))
                .rotateY((float) Math.toRadians(state.yaw()))
                .translate(-cx, -cy, -cz);
        // Opaque: alpha 255
        SchematicGhostRenderer.submitPreview(Minecraft.getInstance(), schematic, collector, 255, view);
        // This is recorded only after a submit, so textureIsReadyToBlit never reuses a texture
        // that an early return left unrendered.
        rememberRendered(state);
    }
}
