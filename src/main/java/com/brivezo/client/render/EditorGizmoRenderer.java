package com.brivezo.client.render;

import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.edit.EditorTool;
import com.brivezo.client.edit.Handle;
import com.brivezo.client.edit.HandleSet;
import com.brivezo.client.edit.RegionColors;
import com.brivezo.client.edit.RotateProjector;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the {@link EditorMode} manipulation UI with the vanilla gizmo API, per frame:
 *
 * <ul>
 *   <li>the region boxes of the selection, colored per region index, the
 *       <b>active</b> region drawn bold and the others dimmed;</li>
 *   <li>the tool's handles from {@link HandleSet}: the resize handles on the active
 *       region while the resize tool is held, the move arrows and the rotate rings
 *       on the targeted blueprint; the hovered handle is highlighted;</li>
 *   <li>the pending corner marker.</li>
 * </ul>
 */
public final class EditorGizmoRenderer {

    /** Gizmo axis colors, RGB; alpha is added at each call site. */
    private static final int X_RED = 0xFF5151;
    private static final int Y_GREEN = 0x5BD15B;
    private static final int Z_BLUE = 0x5B8DFF;

    /** Color of the center handle. */
    private static final int CENTER = 0xECECEC;

    /** Highlight color for the hovered handle. */
    private static final int HOVER = 0xFFE066;

    /** Angle readout size relative to the handle size. */
    private static final double TEXT_SCALE = 4.0;

    private EditorGizmoRenderer() {
    }

    /** Per-frame entry point. */
    public static void render(LevelRenderer levelRenderer) {
        // When the editor is inactive nothing is drawn and frameUpdate is skipped, so hover and
        // drag state go stale until it is active again.
        if (!EditorMode.isActive()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Player and level are null outside a loaded world.
        if (mc.player == null || mc.level == null) {
            return;
        }

        // Re-resolve hover and drag state once per frame before drawing.
        EditorController.frameUpdate(mc);

        // Read after frameUpdate so the selection, hovered handle and corner all come from this
        // frame's state.
        SelectionSet set = EditorMode.selection();
        Handle hovered = EditorController.hoveredHandle();
        int selectedCorner = EditorController.selectedCorner();
        Vec3 cam = mc.gameRenderer.mainCamera().position();

        // Every Gizmos call below must run inside this scope to be collected for the current
        // frame.
        try (var scope = levelRenderer.collectPerFrameRenderThreadGizmos()) {
            List<RegionSelection> regions = set.regions();
            for (int i = 0; i < regions.size(); i++) {
                RegionSelection r = regions.get(i);
                boolean active = (i == set.activeIndex());
                int color = RegionColors.forIndex(i);
                drawBox(r, active, color);
                if (active && EditorController.tool() == EditorTool.RESIZE) {
                    // Resize handles only on the active region.
                    for (Handle h : HandleSet.build(r, selectedCorner, cam)) {
                        // Exact equality here; the move and rotate gizmos match on kind and axes
                        // only, through sameHandle.
                        drawHandle(h, h.equals(hovered), color);
                    }
                }
            }

            // Move/Rotate gizmos on the targeted blueprint, anchored at its gizmo anchor.
            drawMoveGizmo(hovered, cam);
            // Each gizmo method returns unless its own tool is held, so at most one of move and
            // rotate draws.
            drawRotateGizmo(hovered, cam);

            BlockPos pending = EditorController.pendingCorner();
            if (pending != null) {
                // The only gizmo here drawn without setAlwaysOnTop, so terrain can hide it.
                Gizmos.cuboid(blockBox(pending),
                        GizmoStyle.strokeAndFill(0xFFFFD24C, 2.0F, 0x33FFD24C));
            }
        }
    }

    private static void drawMoveGizmo(Handle hovered, Vec3 cam) {
        if (EditorController.tool() != EditorTool.MOVE) {
            return;
        }
        LoadedSchematic target = EditorController.targetBlueprint();
        if (target == null) {
            return;
        }
        Vec3 anchor = EditorController.gizmoAnchor(target);
        for (Handle h : HandleSet.translate(anchor, cam)) {
            // This color reaches only CORNER and RING handles; arrows and planes take axis colors
            // and the center its own.
            drawHandle(h, sameHandle(h, hovered), 0x62AAEC);
        }
    }

    private static void drawRotateGizmo(Handle hovered, Vec3 cam) {
        if (EditorController.tool() != EditorTool.ROTATE) {
            return;
        }
        LoadedSchematic target = EditorController.targetBlueprint();
        if (target == null) {
            return;
        }
        Vec3 anchor = EditorController.gizmoAnchor(target);
        for (Handle h : HandleSet.rotate(anchor, cam)) {
            boolean hov = sameHandle(h, hovered);
            double s = h.size();
            // Vertical axle through the pivot so the rings read as turning about Y.
            drawAxisRod(anchor, s * 3.0, hov ? HOVER : Y_GREEN);
            RotateProjector.Grab drag = EditorController.rotateDrag();
            int swept = EditorController.rotateSweep();
            if (drag != null) {
                // Fill the swept arc while dragging.
                drawSweep(anchor, h.ringRadius(), drag.startAngle(), swept);
            }
            drawHandle(h, hov, Y_GREEN);
            // Angle readout above the pivot: the snapped sweep while dragging,
            // otherwise the current rotation.
            String angle = drag != null
                    ? withSign(Math.round(swept / 90.0F) * 90)
                    : target.placement().rotation.degrees() + "°";
            Gizmos.billboardText(angle, anchor.add(0.0, s * 4.5, 0.0),
                    TextGizmo.Style.forColorAndCentered(0xFF000000 | (drag != null ? HOVER : Y_GREEN))
                            .withScale((float) (s * TEXT_SCALE)))
                    .setAlwaysOnTop();
        }
    }

    /**
     * Vertical line through the pivot, extending {@code halfLength} above and below it.
     */
    private static void drawAxisRod(Vec3 c, double halfLength, int rgb) {
        Gizmos.line(c.subtract(0, halfLength, 0), c.add(0, halfLength, 0),
                0xFF000000 | rgb, 4.0F)
                .setAlwaysOnTop();
    }

    /**
     * A flat ring band of the given width around {@code c} on the horizontal plane,
     * filled and outlined on both edges.
     */
    private static void drawBand(Vec3 c, double radius, double width, int fillArgb, int edgeArgb, float edge) {
        // 56 segments, about 6.4° each.
        final int steps = 56;
        // The band is centered on radius; radius 2 and width 0.8 span 1.6 to 2.4.
        double inner = radius - width / 2;
        double outer = radius + width / 2;
        GizmoStyle fill = GizmoStyle.fill(fillArgb);
        for (int i = 0; i < steps; i++) {
            double a0 = (i * 2 * Math.PI) / steps;
            double a1 = ((i + 1) * 2 * Math.PI) / steps;
            Gizmos.rect(onRing(c, inner, a0), onRing(c, outer, a0),
                    onRing(c, outer, a1), onRing(c, inner, a1), fill)
                    .setAlwaysOnTop();
            // Both edges, so the ring reads as an outlined band.
            Gizmos.line(onRing(c, inner, a0), onRing(c, inner, a1), edgeArgb, edge).setAlwaysOnTop();
            Gizmos.line(onRing(c, outer, a0), onRing(c, outer, a1), edgeArgb, edge).setAlwaysOnTop();
        }
    }

    private static Vec3 onRing(Vec3 c, double r, double a) {
        // Angle 0 points along +Z and grows toward +X; Y is unchanged, so every ring lies flat at
        // c.y.
        return c.add(Math.sin(a) * r, 0, Math.cos(a) * r);
    }

    // ── per-frame drag sweep ──────────────────────────────────────────────────

    /**
     * The swept annulus wedge from the drag's start angle, subdivided in 6° steps,
     * plus the start and current edge rays from the pivot.
     */
    private static void drawSweep(Vec3 c, double r, double startAngle, int sweptDegrees) {
        double a0 = startAngle;
        // A negative sweep runs the wedge the other way round from the start angle.
        double a1 = startAngle + Math.toRadians(sweptDegrees);
        double inner = r * 0.18;                       // leave the hub clear
        // Wedge subdivided so the fill follows the arc; at least one segment.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(sweptDegrees) / 6.0));
        GizmoStyle fill = GizmoStyle.fill(0x33FFE066);
        for (int i = 0; i < steps; i++) {
            double s0 = a0 + (a1 - a0) * i / steps;
            double s1 = a0 + (a1 - a0) * (i + 1) / steps;
            Gizmos.rect(onRing(c, inner, s0), onRing(c, r, s0),
                    onRing(c, r, s1), onRing(c, inner, s1), fill)
                    .setAlwaysOnTop();
        }
        // Start ray (faded) and the current edge (bright).
        Gizmos.line(c, onRing(c, r, a0), 0x88FFE066, 1.5F).setAlwaysOnTop();
        Gizmos.line(c, onRing(c, r, a1), 0xFFFFE066, 2.5F).setAlwaysOnTop();
    }

    /** {@code +90} / {@code -90} / {@code 0} — signed degrees for the readout. */
    private static String withSign(int degrees) {
        // Zero gets no sign, and negatives carry their own minus.
        return (degrees > 0 ? "+" : "") + degrees + "°";
    }

    /** Whether two handles are the same grab slot (same kind and axes). */
    private static boolean sameHandle(Handle a, Handle b) {
        // A null b never matches, and a must not be null. Anchor and size are ignored, so a handle
        // rebuilt at a moved position still counts as the hovered one.
        return b != null && a.kind() == b.kind() && a.axis() == b.axis()
                && a.axis2() == b.axis2();
    }

    /**
     * Region box: the active region with solid edges and a faint fill, the others
     * with dimmed edges only.
     */
    private static void drawBox(RegionSelection r, boolean active, int rgb) {
        BlockPos lo = r.min();
        BlockPos hi = r.max();
        // min and max are inclusive block positions, so +1 covers the far blocks: min x 0 and max
        // x 2 give a box from 0 to 3.
        AABB box = new AABB(lo.getX(), lo.getY(), lo.getZ(),
                hi.getX() + 1.0, hi.getY() + 1.0, hi.getZ() + 1.0);
        GizmoStyle style = active
                ? GizmoStyle.strokeAndFill(0xFF000000 | rgb, 2.5F, 0x22000000 | rgb)
                : GizmoStyle.stroke(0x88000000 | rgb, 1.8F);
        Gizmos.cuboid(box, style).setAlwaysOnTop();
    }

    /**
     * @param regionColor the color used for corner and ring handles when not hovered;
     *                    the hover color replaces it while hovered
     */
    private static void drawHandle(Handle h, boolean hov, int regionColor) {
        switch (h.kind()) {
            case CORNER -> {
                int rgb = hov ? HOVER : regionColor;
                Gizmos.point(h.anchor(), 0xFF000000 | rgb, hov ? 15.0F : 11.0F).setAlwaysOnTop();
            }
            case AXIS -> {
                int rgb = hov ? HOVER : axisColor(h.axis());
                Gizmos.arrow(h.anchor(), h.arrowTip(), 0xFF000000 | rgb, hov ? 4.0F : 2.5F)
                        .setAlwaysOnTop();
            }
            case PLANE -> {
                // With distinct axes 0, 1, 2, this picks the remaining axis, the plane normal:
                // axes 0 and 2 give 1, green.
                int rgb = hov ? HOVER : axisColor(3 - h.axis() - h.axis2());
                Vec3 c = h.planeCenter();
                // Corners lie at c ± u ± v, so the square spans size * 2.8 along each axis.
                Vec3 u = h.axisDir(h.axis()).scale(h.size() * 1.4);
                Vec3 v = h.axisDir(h.axis2()).scale(h.size() * 1.4);
                GizmoStyle style = GizmoStyle.strokeAndFill(
                        0xFF000000 | rgb, hov ? 2.0F : 1.0F, (hov ? 0x66 : 0x40) << 24 | rgb);
                Gizmos.rect(c.subtract(u).subtract(v), c.add(u).subtract(v),
                        c.add(u).add(v), c.subtract(u).add(v), style).setAlwaysOnTop();
            }
            case RING -> {
                // The hover band is wider and more opaque than the idle one.
                int rgb = hov ? HOVER : regionColor;
                drawBand(h.anchor(), h.ringRadius(), h.size() * (hov ? 1.1 : 0.8),
                        (hov ? 0xEE : 0xBB) << 24 | rgb, 0xFF000000 | rgb, hov ? 3.0F : 2.0F);
            }
            case CENTER -> {
                int rgb = hov ? HOVER : CENTER;
                double s = h.size() * 0.9;
                Vec3 a = h.anchor();
                AABB box = new AABB(a.x - s, a.y - s, a.z - s, a.x + s, a.y + s, a.z + s);
                Gizmos.cuboid(box, GizmoStyle.strokeAndFill(0xFF000000 | rgb, hov ? 2.5F : 1.5F, 0x55000000 | rgb))
                        .setAlwaysOnTop();
            }
            // Other handle kinds draw nothing.
            default -> {
            }
        }
    }

    private static int axisColor(int axis) {
        // Any axis other than 0 or 1 maps to blue.
        return axis == 0 ? X_RED : axis == 1 ? Y_GREEN : Z_BLUE;
    }

    private static AABB blockBox(BlockPos p) {
        return new AABB(p.getX(), p.getY(), p.getZ(),
                p.getX() + 1.0, p.getY() + 1.0, p.getZ() + 1.0);
    }

}
