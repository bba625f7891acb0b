package com.brivezo.client.edit;

import com.brivezo.schematic.selection.RegionSelection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the {@link Handle}s displayed for the active selection, for a given gizmo mode
 * and anchor point. The pick geometry lives on {@link Handle#pick}.
 *
 * <p>{@link #build} takes the selected corner (a region-local corner mask 0..7, or -1).
 * With no corner selected all 8 corners show; with one selected, the move-axes, plane
 * pads and a centre grab sit at that corner and the other seven corners show.
 * {@link #translate} / {@link #rotate} build just the move or rotate gizmo.
 *
 * <p>Handles are scaled with camera distance so they look roughly constant on screen,
 * within fixed limits.
 */
public final class HandleSet {

    /** On-screen scale: a handle spans roughly this many blocks per block of camera distance. */
    private static final double SCREEN_SCALE = 0.018;
    private static final double MIN_SIZE = 0.10;
    private static final double MAX_SIZE = 1.2;

    private HandleSet() {}

    /** Move-mode gizmo only: three translate arrows + three plane pads + a centre grab. */
    public static List<Handle> translate(Vec3 anchor, Vec3 cam) {
        double sz = size(anchor, cam);
        List<Handle> out = new ArrayList<>();
        out.add(Handle.axis(7, 0, anchor, sz));
        out.add(Handle.axis(7, 1, anchor, sz));
        out.add(Handle.axis(7, 2, anchor, sz));
        // Plane pads drag along two axes at once.
        out.add(Handle.plane(7, 0, 1, anchor, sz));
        out.add(Handle.plane(7, 1, 2, anchor, sz));
        out.add(Handle.plane(7, 0, 2, anchor, sz));
        out.add(Handle.center(7, anchor, sz));
        return out;
    }

    /** Rotate-mode gizmo only: a single vertical-axis ring around {@code anchor}. */
    public static List<Handle> rotate(Vec3 anchor, Vec3 cam) {
        // Axis 1 is Y, so the ring lies in the horizontal plane.
        return List.of(Handle.ring(1, anchor, size(anchor, cam)));
    }

    /** Resize handles for region {@code r}, given the selected corner (or -1). */
    public static List<Handle> build(RegionSelection r, int selectedCorner, Vec3 cam) {
        List<Handle> out = new ArrayList<>();
        if (selectedCorner < 0) {
            for (int m = 0; m < 8; m++) {
                Vec3 c = cornerPos(r, m);
                // With no corner selected, corners are drawn 1.5 times the base size.
                out.add(Handle.corner(m, c, size(c, cam) * 1.5));
            }
            return out;
        }
        // Selected corner is the anchor of the gizmo.
        Vec3 origin = cornerPos(r, selectedCorner);
        double sz = size(origin, cam);
        // The selected corner's mask sets the arrow signs. A set bit means that corner is on the
        // hi side, so every arm points away from the region.
        out.add(Handle.axis(selectedCorner, 0, origin, sz));
        out.add(Handle.axis(selectedCorner, 1, origin, sz));
        out.add(Handle.axis(selectedCorner, 2, origin, sz));
        // Plane pads drag along two axes at once.
        out.add(Handle.plane(selectedCorner, 0, 1, origin, sz));
        out.add(Handle.plane(selectedCorner, 1, 2, origin, sz));
        out.add(Handle.plane(selectedCorner, 0, 2, origin, sz));
        out.add(Handle.center(selectedCorner, origin, sz));
        for (int m = 0; m < 8; m++) {
            if (m == selectedCorner) continue;
            Vec3 c = cornerPos(r, m);
            // Beside a gizmo, the remaining corners shrink to 1.1 times the base size.
            out.add(Handle.corner(m, c, size(c, cam) * 1.1));
        }
        return out;
    }

    /** World position of region-local corner {@code mask}, in WORLD units (real coordinates). */
    static Vec3 cornerPos(RegionSelection r, int mask) {
        BlockPos lo = r.min();
        BlockPos hi = r.max();
        // The max block is inclusive, so the far face sits at hi + 1. With min (0,0,0), max
        // (2,3,4) and mask 3, the result is (3, 4, 0). Bits above 2 are ignored.
        double x = ((mask & 1) == 1) ? hi.getX() + 1.0 : lo.getX();
        double y = ((mask & 2) == 2) ? hi.getY() + 1.0 : lo.getY();
        double z = ((mask & 4) == 4) ? hi.getZ() + 1.0 : lo.getZ();
        return new Vec3(x, y, z);
    }

    private static double size(Vec3 center, Vec3 cam) {
        // At 20 blocks away the size is 0.36. At 3 blocks it is 0.054, raised to 0.10. At 100
        // blocks it is 1.8, capped at 1.2.
        return Mth.clamp(center.distanceTo(cam) * SCREEN_SCALE, MIN_SIZE, MAX_SIZE);
    }
}
