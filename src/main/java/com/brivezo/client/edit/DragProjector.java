package com.brivezo.client.edit;

import com.brivezo.schematic.selection.RegionSelection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Turns the ray through the cursor back into where a dragged resize handle belongs, moving the region
 * boundaries that handle owns to whole block coordinates.
 */
public final class DragProjector {

    private DragProjector() {
    }

    /**
     * Re-derives {@code r}'s boundary coordinates from {@code ray} for this frame's {@code handle}.
     *
     * <p>Each bit of {@code handle.cornerMask()} selects, per axis (0=x, 1=y, 2=z), whether the min or
     * the max side moves. Afterwards the corners are re-sorted so min stays below max.
     */
    public static void applyDrag(RegionSelection r, Handle handle, EditorRaycaster.Ray ray) {
        // The region's corners are copied into arrays so each axis can be indexed by number. The
        // region itself is written only at the end, after every axis is settled.
        BlockPos ma = r.min(), mb = r.max();
        int[] min = {ma.getX(), ma.getY(), ma.getZ()};
        int[] max = {mb.getX(), mb.getY(), mb.getZ()};
        int mask = handle.cornerMask();

        switch (handle.kind()) {
            case AXIS -> {
                Vec3 unit = unit(handle.axis());
                // t is how far along the handle's axis the point nearest the cursor ray lies, so
                // the handle moves only along that axis.
                double t = EditorRaycaster.closestOnAxis(ray, handle.anchor(), unit);
                Vec3 p = handle.anchor().add(unit.scale(t));

                setBoundary(min, max, mask, handle.axis(), round(comp(p, handle.axis())));
            }
            case PLANE -> {
                // The plane's normal is the axis that neither handle axis names.
                int normalAxis = 3 - handle.axis() - handle.axis2();
                Vec3 hit = EditorRaycaster.rayPlane(ray, handle.anchor(), unit(normalAxis));

                setBoundary(min, max, mask, handle.axis(), round(comp(hit, handle.axis())));
                setBoundary(min, max, mask, handle.axis2(), round(comp(hit, handle.axis2())));
            }
            case CENTER -> {
                // Drag on the plane through the anchor that faces the viewer.
                Vec3 hit = EditorRaycaster.rayPlane(ray, handle.anchor(), ray.dir().scale(-1));

                setBoundary(min, max, mask, 0, round(hit.x));
                setBoundary(min, max, mask, 1, round(hit.y));
                setBoundary(min, max, mask, 2, round(hit.z));
            }
            default -> {
                // Other handle kinds leave the region exactly as it was.
                return;
            }
        }
        // Dragging one side past the other leaves min above max. With min x 5 and the max boundary
        // dragged to 3, max becomes 2, and the corners come out as x 2 and 5.
        r.setCornerA(new BlockPos(Math.min(min[0], max[0]), Math.min(min[1], max[1]), Math.min(min[2], max[2])));
        r.setCornerB(new BlockPos(Math.max(min[0], max[0]), Math.max(min[1], max[1]), Math.max(min[2], max[2])));
    }

    /** The mask bit for {@code axis} picks the moving side; max is inclusive, hence {@code boundary - 1}. */
    private static void setBoundary(int[] min, int[] max, int mask, int axis, int boundary) {
        if (((mask >> axis) & 1) == 0) {
            min[axis] = boundary;
        } else {
            // A boundary at 10 makes block 9 the last one inside.
            max[axis] = boundary - 1;
        }
    }

    private static Vec3 unit(int axis) {
        return new Vec3(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
    }

    private static double comp(Vec3 v, int axis) {
        return axis == 0 ? v.x : axis == 1 ? v.y : v.z;
    }

    // Rounds to the nearest block boundary at float precision.
    private static int round(double d) {
        // Ties round up, so 2.5 gives 3 and -2.5 gives -2.
        return Math.round((float) d);
    }
}
