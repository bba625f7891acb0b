/*
 * Ray geometry for the editor. crosshair builds a ray from the camera's rotation, and the other
 * methods meet a ray with a box (one slab per axis), a plane, an axis line or the world's block
 * outlines. The Ray constructor always normalises the direction, and closestOnAxis relies on that.
 * EPS decides when a direction counts as parallel.
 */
package com.brivezo.client.edit;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The editor's ray maths: the crosshair ray from the camera, and where a ray meets a box, a plane, an
 * axis line and the world's blocks.
 */
public final class EditorRaycaster {

    /** Below this a ray counts as parallel to a plane or an axis. */
    private static final double EPS = 1.0e-9;

    private EditorRaycaster() {}

    /** A ray; {@code dir} is made unit length. */
    public record Ray(Vec3 origin, Vec3 dir) {
        public Ray {
            dir = dir.normalize();
        }
    }

    /** The ray from the camera along its view, through the centre of the screen. */
    public static Ray crosshair(Minecraft mc) {
        Camera cam = mc.gameRenderer.mainCamera();
        // Yaw 0 faces +Z and grows toward -X; pitch 90 looks straight down.
        double pitch = Math.toRadians(cam.xRot()), yaw = Math.toRadians(cam.yRot());
        // Example: yaw 90 and pitch 0 give (-1, 0, 0), facing -X; pitch 90 gives (0, -1, 0)
        // whatever the yaw. The cos(pitch) factor keeps the vector unit length.
        Vec3 dir = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        return new Ray(cam.position(), dir);
    }

    /**
     * Distance along the ray to where it enters the box: 0 when the origin is inside, negative when the
     * ray misses it or the box lies behind.
     */
    public static double rayAabb(Ray ray, AABB box) {
        Vec3 o = ray.origin(), d = ray.dir();
        // One-element arrays, so slab can narrow the shared [near, far] interval in place across
        // the three axes.
        double[] near = {Double.NEGATIVE_INFINITY}, far = {Double.POSITIVE_INFINITY};
        if (!slab(o.x, d.x, box.minX, box.maxX, near, far)
                || !slab(o.y, d.y, box.minY, box.maxY, near, far)
                || !slab(o.z, d.z, box.minZ, box.maxZ, near, far)
                || near[0] > far[0] || far[0] < 0) {
            return -1.0;
        }
        // near is negative when the origin is inside, hence the clamp to 0. Example: origin (0,
        // 0.5, 0.5) along +X, with the box from 1 to 2 in X and 0 to 1 in Y and Z. X gives [1, 2],
        // Y and Z are parallel and inside, so the result is 1.
        return Math.max(near[0], 0.0);
    }

    /** Narrows [near, far] to the ray's span between two parallel faces; false when it never lies between. */
    private static boolean slab(double o, double d, double min, double max, double[] near, double[] far) {
        if (Math.abs(d) < EPS) {
            // A ray parallel to these faces never crosses them: it stays between them all along,
            // or it misses.
            return o >= min && o <= max;
        }
        // The distances to each face; a negative d swaps their order, hence the min and max.
        double t1 = (min - o) / d, t2 = (max - o) / d;
        near[0] = Math.max(near[0], Math.min(t1, t2));
        far[0] = Math.min(far[0], Math.max(t1, t2));
        return true;
    }

    /**
     * Where the ray's line meets the plane through {@code point} with {@code normal}. A ray parallel to
     * the plane gives the point of the plane nearest the ray's origin.
     */
    public static Vec3 rayPlane(Ray ray, Vec3 point, Vec3 normal) {
        double denom = ray.dir().dot(normal);
        double dist = point.subtract(ray.origin()).dot(normal);
        if (Math.abs(denom) < EPS) {
            // Projects the origin onto the plane along the normal; dividing by lengthSqr lets
            // normal have any length.
            return ray.origin().add(normal.scale(dist / normal.lengthSqr()));
        }
        // dist / denom can be negative, so a plane behind the origin still gives a point.
        return ray.origin().add(ray.dir().scale(dist / denom));
    }

    /**
     * The parameter {@code s} of the point {@code anchor + axis * s} nearest the ray's line. A ray along
     * the axis gives the point nearest its origin.
     */
    public static double closestOnAxis(Ray ray, Vec3 anchor, Vec3 axis) {
        Vec3 w = anchor.subtract(ray.origin());
        double a = axis.dot(axis), b = axis.dot(ray.dir()), d = axis.dot(w), e = ray.dir().dot(w);
        // The ray's direction is unit length, so its own dot product is 1.
        double denom = a - b * b;
        // The threshold scales with a, so the parallel test doesn't depend on the axis's length.
        if (Math.abs(denom) < EPS * a) {
            // When parallel, every s is equally near; this is the projection of the origin onto
            // the axis.
            return -d / a;
        }
        // Example: anchor at the origin, axis (1, 0, 0), ray from (2, 1, 0) along -Y. Then a = 1,
        // b = 0, d = -2 and e = 1, so s = 2, the point (2, 0, 0).
        return (b * e - d) / denom;
    }

    /**
     * The first block the ray hits within {@code reach}; with none, the block at the end of the reach.
     */
    public static BlockPos pickBlock(Minecraft mc, Ray ray, double reach) {
        // Needs a loaded level. OUTLINE tests blocks by their outline shape, and fluids are
        // ignored.
        return mc.level.clip(new ClipContext(ray.origin(), ray.origin().add(ray.dir().scale(reach)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.getCameraEntity())).getBlockPos();
    }
}
