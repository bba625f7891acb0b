// Stand-in for Minecraft's Shapes: the empty and full-block shapes, and joining two shapes.
package net.minecraft.world.phys.shapes;

import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(null);
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private Shapes() {}

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** Whether {@code op} holds anywhere: every cell between the two shapes' box edges is tested at its centre. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        // There is no check of op(false, false) here; Minecraft throws IllegalArgumentException
        // when it is true.
        double[] xs = edges(a, b, 0), ys = edges(a, b, 1), zs = edges(a, b, 2);
        for (int i = 0; i + 1 < xs.length; i++) {
            for (int j = 0; j + 1 < ys.length; j++) {
                for (int k = 0; k + 1 < zs.length; k++) {
                    double x = (xs[i] + xs[i + 1]) / 2, y = (ys[j] + ys[j + 1]) / 2, z = (zs[k] + zs[k + 1]) / 2;
                    if (op.apply(in(a, x, y, z), in(b, x, y, z))) return true;
                }
            }
        }
        return false;
    }

    private static boolean in(VoxelShape s, double x, double y, double z) {
        return s.box != null && s.box.contains(x, y, z);
    }

    private static double[] edges(VoxelShape a, VoxelShape b, int axis) {
        TreeSet<Double> out = new TreeSet<>();
        for (VoxelShape s : new VoxelShape[] {a, b}) {
            if (s.box == null) continue;
            out.add(axis == 0 ? s.box.minX : axis == 1 ? s.box.minY : s.box.minZ);
            out.add(axis == 0 ? s.box.maxX : axis == 1 ? s.box.maxY : s.box.maxZ);
        }
        return out.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
