package com.brivezo.client.edit;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Immutable data for one gizmo handle, together with the geometry used to draw and
 * pick it ({@link #pick}, {@link #axisDir}, {@link #arrowTip}, {@link #planeCenter}).
 * The per-mode build logic lives in {@link HandleSet}.
 */
public record Handle(Kind kind, int cornerMask, int axis, int axis2, Vec3 anchor, double size) {

    public enum Kind { CORNER, AXIS, PLANE, CENTER, RING }

    /** The rotate gizmo's ring radius, in multiples of the on-screen {@code size}. */
    public static final double RING_RADIUS = 7.5;
    /** Half-width of the ring's grab band, in multiples of the on-screen {@code size}. */
    public static final double RING_GRAB = 1.5;

    private static final double ARROW_LEN = 6.0;
    private static final double PLANE_OFF = 2.4;
    private static final double PLANE_HALF = 1.4;

    public static Handle corner(int mask, Vec3 pos, double size) {
        return new Handle(Kind.CORNER, mask, -1, -1, pos, size);
    }

    public static Handle axis(int mask, int axis, Vec3 origin, double size) {
        return new Handle(Kind.AXIS, mask, axis, -1, origin, size);
    }

    public static Handle plane(int mask, int a0, int a1, Vec3 origin, double size) {
        return new Handle(Kind.PLANE, mask, a0, a1, origin, size);
    }

    public static Handle center(int mask, Vec3 origin, double size) {
        return new Handle(Kind.CENTER, mask, -1, -1, origin, size);
    }

    /** A rotate ring about {@code axis}, centred at {@code anchor}. */
    public static Handle ring(int axis, Vec3 anchor, double size) {
        return new Handle(Kind.RING, 0b111, axis, -1, anchor, size);
    }

    public double ringRadius() {
        return size * RING_RADIUS;
    }

    public Vec3 axisDir(int a) {
        // Bit a of cornerMask picks the sign, and a set bit points toward +axis. For mask 5
        // (0b101), x and z point + and y points -.
        double sign = ((cornerMask >> a) & 1) == 1 ? 1.0 : -1.0;
        return new Vec3(a == 0 ? sign : 0.0, a == 1 ? sign : 0.0, a == 2 ? sign : 0.0);
    }

    /** Arrowhead tip for an axis-handle. */
    public Vec3 arrowTip() {
        return anchor.add(axisDir(axis).scale(size * ARROW_LEN));
    }

    /** Panel centre for a plane-handle. */
    public Vec3 planeCenter() {
        // Offset along both pad axes. With size 1, mask 7 and axes 0 and 1, the centre is anchor +
        // (2.4, 2.4, 0).
        return anchor.add(axisDir(axis).scale(size * PLANE_OFF))
                .add(axisDir(axis2).scale(size * PLANE_OFF));
    }

    /**
     * Ray distance to this handle: the hit on its {@link #pickBox()} for most kinds, and
     * a band around the circle in the ring plane for a rotate ring.
     * Negative = missed.
     */
    public double pick(EditorRaycaster.Ray ray) {
        if (kind == Kind.RING) {
            // The ring lies in the plane perpendicular to its axis, at ringRadius() from the
            // centre. Hit that plane, then take the radial distance to the circle.
            Vec3 n = axisDir(axis);
            // A ray almost parallel to the ring plane gives no usable hit, so it counts as a miss.
            if (Math.abs(ray.dir().dot(n)) < 1.0e-4) return -1.0;
            Vec3 hit = EditorRaycaster.rayPlane(ray, anchor, n);
            double t = hit.subtract(ray.origin()).dot(ray.dir());
            // Hits at or behind the ray origin are misses.
            if (t <= 0) return -1.0;
            double radial = hit.subtract(anchor).length();
            // The band reaches 1.5 size on either side of the circle. With size 1 (radius 7.5), a
            // hit 6 to 9 blocks from the anchor counts.
            return Math.abs(radial - ringRadius()) <= size * 1.5 ? t : -1.0;
        }
        return EditorRaycaster.rayAabb(ray, pickBox());
    }

    /** AABB used to pick this handle. Axis handles use an elongated box along the arm. */
    public AABB pickBox() {
        return switch (kind) {
            case CORNER -> cube(anchor, size * 2.2);
            case CENTER -> cube(anchor, size);
            case PLANE -> cube(planeCenter(), size * PLANE_HALF);
            case RING -> cube(anchor, ringRadius());
            case AXIS -> {
                Vec3 tip = arrowTip();
                // Min/max lets the box follow an arm pointing either way. With size 1 the box is 6
                // + 2 × 0.9 = 7.8 long along the arm and 1.8 across.
                double pad = size * 0.9;
                yield new AABB(
                        Math.min(anchor.x, tip.x) - pad, Math.min(anchor.y, tip.y) - pad,
                        Math.min(anchor.z, tip.z) - pad, Math.max(anchor.x, tip.x) + pad,
                        Math.max(anchor.y, tip.y) + pad, Math.max(anchor.z, tip.z) + pad);
            }
        };
    }

    private static AABB cube(Vec3 c, double h) {
        return new AABB(c.x - h, c.y - h, c.z - h, c.x + h, c.y + h, c.z + h);
    }
}
