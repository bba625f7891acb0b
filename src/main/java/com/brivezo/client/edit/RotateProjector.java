package com.brivezo.client.edit;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.PlacementTransform;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Converts a click ray + a ring {@link Handle} into a quarter-turn placement rotation.
 *
 * <p>The ray is intersected with the ring plane and the signed angle swept since the
 * drag start is snapped to whole quarter turns. The rotation is applied around the
 * schematic's world-bounds centre taken at drag start, relative to the rotation at drag
 * start, so it does not accumulate between steps.
 */
public final class RotateProjector {

    /**
     * Snapshot taken at drag start.
     *
     * @param handle        the ring being dragged
     * @param startAngle    angle of the ray hit on the ring plane at drag start
     * @param startRotation the placement rotation at drag start (each delta is added to this)
     * @param centreX2/Z2   doubled centre of the
     *                      {@link com.brivezo.schematic.compare.DiffScanner.WorldBounds}
     */
    public record Grab(Handle handle, double startAngle, Placement.Rotation startRotation,
                       int centreX2, int centreZ2) {}

    private RotateProjector() {}

    /** Begin rotating {@code loaded} via {@code ring}. Null when it isn't a ring or the ray
     *  misses the ring plane. */
    public static Grab begin(Handle ring, LoadedSchematic loaded, EditorRaycaster.Ray ray) {
        if (ring == null || ring.kind() != Handle.Kind.RING || loaded == null) return null;
        Double angle = angleAt(ring, ray);
        if (angle == null) return null;
        // Bounds are read once at drag start, so the pivot stays fixed while the placement turns.
        DiffScanner.WorldBounds centre = DiffScanner.worldBounds(loaded);
        return new Grab(ring, angle, loaded.placement().rotation,
                PlacementTransform.centreX2(centre), PlacementTransform.centreZ2(centre));
    }

    /**
     * Apply the rotate drag: the swept angle is rounded to the nearest number of quarter
     * turns and added to the start rotation. No-op for a null grab or a miss so the last
     * good rotation is kept.
     */
    public static void apply(Grab grab, LoadedSchematic loaded, EditorRaycaster.Ray ray) {
        if (grab == null || loaded == null) return;
        // sweptDegrees returns 0 on a miss, which would snap back to the start rotation. Returning
        // here keeps the last rotation instead.
        if (angleAt(grab.handle(), ray) == null) return;
        // 100° gives 1 quarter, 136° gives 2 and -50° gives -1. Because the sweep is wrapped to
        // ±180°, the turn is at most two quarters either way from the start.
        int quarters = (int) Math.round(sweptDegrees(grab, ray) / 90.0);
        // The turn is applied to the start rotation, not the current one, so each call replaces
        // the previous step.
        PlacementTransform.rotateAround(loaded, grab.startRotation().turned(quarters),
                grab.centreX2(), grab.centreZ2());
    }

    /**
     * Signed swept degrees from the drag start to {@code ray} (the grab's start→now delta,
     * wrapped to within ±180°). Does not change the placement.
     */
    public static int sweptDegrees(Grab grab, EditorRaycaster.Ray ray) {
        if (grab == null) return 0;
        Double angle = angleAt(grab.handle(), ray);
        if (angle == null) return 0;
        return (int) Math.round(Mth.wrapDegrees(
                Math.toDegrees(angle - grab.startAngle())));
    }

    /**
     * Angle of the ray's hit on the ring plane around the ring's anchor, as
     * {@code atan2(x, z)}. Null when the ray is parallel to the plane or hits the anchor.
     */
    private static Double angleAt(Handle ring, EditorRaycaster.Ray ray) {
        Vec3 normal = ring.axisDir(ring.axis());
        if (Math.abs(ray.dir().dot(normal)) < 1.0e-4) return null;
        Vec3 hit = EditorRaycaster.rayPlane(ray, ring.anchor(), normal).subtract(ring.anchor());
        // A hit at the anchor has no defined angle.
        if (hit.lengthSqr() < 1.0e-6) return null;
        // The angle is measured from +Z toward +X in the offset from the anchor.
        return Math.atan2(hit.x, hit.z);
    }
}
