package com.brivezo.client.render;

import com.brivezo.client.assist.NextBlockPlanner;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Several visual pointers at the block to place next:
 *  - a pulsing cuboid outline,
 *  - a vertical beam through the target's column, from the level's min to max height,
 *  - a small text label with the block name and item icon,
 *    rendered by {@link #renderHud} as a HUD element at a fixed scale.
 */
public final class NextBlockHint {

    private static final int HINT_RGB = 0x33E6FF; // cyan

    private static final double LABEL_MAX_DIST = 12.0; // do not draw from further than this

    private static final float LABEL_SCALE = 0.6F;

    /** Matrix view*projection and camera position of the CURRENT frame. Updated once per frame. */
    private static volatile Matrix4f viewProj;
    private static volatile Vec3 cameraPos;

    private NextBlockHint() {}

    /** Block of the target: outline and beam, in 3D. The label is in {@link #renderHud}. */
    public static void render(LevelRenderer levelRenderer) {
        if (!ConfigManager.get().highlightNextBlock) return;
        NextBlockPlanner.Hint h = NextBlockPlanner.target();
        if (h == null) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        BlockPos t = h.pos();
        // Partial tick is added so the pulse moves smoothly between game ticks instead of stepping
        // once per tick.
        float time = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The pulse stays in 0..1, with a period of 2π/0.2, about 31 ticks.
        float pulse = 0.5F + 0.5F * Mth.sin(time * 0.2F);
        // Alpha runs from 130 to 255, so it always fits in the top byte of the ARGB value.
        int alpha = 130 + (int) (pulse * 125);
        int argb = (alpha << 24) | HINT_RGB;
        float width = 4.0F + pulse * 2.0F; // THICKER lines

        // The box is inflated by 0.01 on every side so the outline sits just outside the block
        // faces rather than on them.
        AABB box = new AABB(t.getX() - .01, t.getY() - .01, t.getZ() - .01,
            t.getX() + 1.01, t.getY() + 1.01, t.getZ() + 1.01);

        double cx = t.getX() + 0.5, cz = t.getZ() + 0.5;
        Vec3 beamBottom = new Vec3(cx, mc.level.getMinY(), cz);
        Vec3 beamTop = new Vec3(cx, mc.level.getMaxY(), cz);
        // The beam uses half the box alpha (65..127), so it stays fainter than the outline.
        int beamArgb = ((alpha / 2) << 24) | HINT_RGB;

        // Gizmos added inside this scope go to this frame's collection. The scope is closed even
        // if a call throws.
        try (Gizmos.TemporaryCollection scope = levelRenderer.collectPerFrameRenderThreadGizmos()) {
            Gizmos.cuboid(box, GizmoStyle.stroke(argb, width)).setAlwaysOnTop();
            Gizmos.line(beamBottom, beamTop, beamArgb, 3.0F).setAlwaysOnTop();
        }
    }

    /**
     * Captures the current frame's view*projection and camera position so
     * {@link #renderHud} can project the label onto the screen.
     */
    public static void captureFrame(LevelRenderContext context) {
        CameraRenderState c = context.levelState().cameraRenderState;
        if (c == null || c.pos == null || c.projectionMatrix == null || c.viewRotationMatrix == null) {
            viewProj = null;
            return;
        }
        // JOML's mul gives projection × view, so a camera-relative point is rotated first and then
        // projected.
        viewProj = new Matrix4f(c.projectionMatrix).mul(c.viewRotationMatrix);
        // On a failed capture, cameraPos keeps its old value, but the null viewProj stops
        // renderHud from using it.
        cameraPos = c.pos;
    }

    /**
     * Label HUD: drawn at the target's projected screen position, at a fixed scale,
     * only while the target is on screen and within range.
     */
    public static void renderHud(GuiGraphicsExtractor ctx) {
        if (OverlayMute.muted()) return;
        BuildprintConfig cfg = ConfigManager.get();
        if (!cfg.highlightNextBlock) return;

        NextBlockPlanner.Hint h = NextBlockPlanner.target();
        // Each volatile is read once into a local, so a concurrent captureFrame cannot change the
        // value partway through this method.
        Matrix4f vp = viewProj;
        Vec3 cam = cameraPos;
        if (h == null || vp == null || cam == null) return;

        BlockPos t = h.pos();
        double bx = t.getX() + 0.5, by = t.getY() + 0.5, bz = t.getZ() + 0.5;

        // Too far from the block: do not show.
        if (cam.distanceToSqr(bx, by, bz) > LABEL_MAX_DIST * LABEL_MAX_DIST) return;

        // world - camera, view*projection
        Vector4f clip = new Vector4f((float) (bx - cam.x), (float) (by - cam.y), (float) (bz - cam.z), 1f);
        vp.transform(clip);
        // A w at or near zero means the point is behind or at the camera, and dividing by it would
        // mirror the label onto the screen.
        if (clip.w <= 0.0001f) return;
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        // Only the label centre is tested, so a label near an edge can be partly clipped.
        if (ndcX < -1f || ndcX > 1f || ndcY < -1f || ndcY > 1f) return;

        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        float sx = (ndcX * 0.5f + 0.5f) * screenW;
        // NDC y points up and GUI y points down, hence 0.5 - ndcY/2.
        float sy = (0.5f - ndcY * 0.5f) * screenH;

        Font font = mc.font;
        String label = h.name().getString();
        int icon = 16, gap = 3, padX = 3, padY = 2;
        int rowH = Math.max(icon, font.lineHeight);
        int totalW = padX + icon + gap + font.width(label) + padX;
        int totalH = padY * 2 + rowH;

        Matrix3x2fStack pose = ctx.pose();
        pose.pushMatrix();
        pose.translate(sx, sy);
        pose.scale(LABEL_SCALE, LABEL_SCALE);
        // This translate comes after the scale, so it centres the box in unscaled label units on
        // the projected point.
        pose.translate(-totalW / 2f, -totalH / 2f);

        ctx.fill(0, 0, totalW, totalH, 0x99000000);
        ctx.fill(0, 0, 2, totalH, 0xFF33E6FF);
        // The shorter element is centred in the row. With a 9-pixel line height, rowH is 16 and
        // the text sits at padY + 3.
        ctx.item(h.icon(), padX, padY + (rowH - icon) / 2);
        ctx.text(font, label, padX + icon + gap, padY + (rowH - font.lineHeight) / 2, 0xFFFFFFFF, false);

        pose.popMatrix();
    }
}
