package com.brivezo.client.edit;

import com.brivezo.schematic.Placement;

import net.minecraft.world.phys.Vec3;

/**
 * Converts a click ray + dragged handle into an integer schematic-origin offset.
 *
 * <p>Axis handles project onto their line ({@link EditorRaycaster#closestOnAxis}); plane
 * handles intersect the plane of their two move axes, and centre (free-translate) handles
 * intersect a plane facing the ray through the anchor. The result is written to the
 * {@link Placement} directly.
 */
public final class MoveProjector {

    private MoveProjector() {}

    /**
     * Snapshot taken at drag start.
     *
     * @param handle     the handle being dragged
     * @param anchor     world-space anchor of the handle
     * @param axisT      parameter of the initial ray hit along the axis (axis handles)
     * @param planeHit   world-space point the ray hit on the drag plane (plane/centre)
     * @param ox, oy, oz the placement origin at drag start (delta is applied to this)
     */
    public record Grab(Handle handle, Vec3 anchor, double axisT, Vec3 planeHit,
                       int ox, int oy, int oz) {}

    /** Begin dragging {@code h}. Axis and plane/centre handles; null for other kinds. */
    public static Grab begin(Handle h, Placement p, EditorRaycaster.Ray ray) {
        Vec3 anchor = h.anchor();
        double axisT = 0;
        Vec3 planeHit = Vec3.ZERO;
        switch (h.kind()) {
            // Later positions along the axis are measured against this start parameter.
            case AXIS -> axisT = EditorRaycaster.closestOnAxis(ray, anchor, unit(h.axis()));
            // Plane handle slides on the plane containing its two move directions.
            case PLANE -> planeHit = EditorRaycaster.rayPlane(ray, anchor, unit(normalAxis(h)));
            // Centre handle: free-translate on a plane facing the ray through the anchor.
            case CENTER -> planeHit = EditorRaycaster.rayPlane(ray, anchor, ray.dir().scale(-1));
            // Corner and ring handles are not dragged here. The null Grab turns apply into a
            // no-op.
            default -> { return null; }
        }
        return new Grab(h, anchor, axisT, planeHit, p.originX, p.originY, p.originZ);
    }

    /** Apply the drag: update {@code p}'s origin offset from the base origin. */
    public static void apply(Grab g, Placement p, EditorRaycaster.Ray ray) {
        if (g == null) return;
        Handle h = g.handle();
        Vec3 delta;
        switch (h.kind()) {
            case AXIS -> {
                Vec3 dir = unit(h.axis());
                double t = EditorRaycaster.closestOnAxis(ray, g.anchor(), dir);
                // Only the change from the start parameter moves the placement, so grabbing
                // partway along the arm causes no jump.
                delta = dir.scale(t - g.axisT());
            }
            case PLANE -> {
                Vec3 hit = EditorRaycaster.rayPlane(ray, g.anchor(), unit(normalAxis(h)));
                // Zero the panel-normal component so the move stays in the panel's plane.
                delta = zeroAxis(hit.subtract(g.planeHit()), normalAxis(h));
            }
            case CENTER -> {
                // The plane is rebuilt to face the current ray, still passing through the start
                // anchor.
                Vec3 hit = EditorRaycaster.rayPlane(ray, g.anchor(), ray.dir().scale(-1));
                delta = hit.subtract(g.planeHit());
            }
            default -> { return; }
        }
        // Rounded offsets are added to the drag-start origin, never to the current one, so
        // repeated calls do not drift. Math.round on a float rounds half up: 0.5 gives 1 and -0.5
        // gives 0.
        p.setOrigin(
                g.ox() + Math.round((float) delta.x),
                g.oy() + Math.round((float) delta.y),
                g.oz() + Math.round((float) delta.z));
    }

    /** The unit axis a plane handle's panel is normal to. */
    private static int normalAxis(Handle h) {
        // Axes are 0, 1 and 2, so the remaining axis is 3 minus the pair. For example, axes 0 and
        // 2 give 1.
        return 3 - h.axis() - h.axis2();
    }

    /**
     * This is always the positive direction. The delta is in world coordinates, so an arm's sign
     * does not change the result.
     */
    private static Vec3 unit(int axis) {
        return new Vec3(
                axis == 0 ? 1 : 0,
                axis == 1 ? 1 : 0,
                axis == 2 ? 1 : 0);
    }

    private static Vec3 zeroAxis(Vec3 v, int axis) {
        return new Vec3(
                axis == 0 ? 0 : v.x,
                axis == 1 ? 0 : v.y,
                axis == 2 ? 0 : v.z);
    }
}
