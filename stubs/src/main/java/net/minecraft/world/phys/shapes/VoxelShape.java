// Stand-in for Minecraft's VoxelShape: a shape inside a block cell, as one box or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        // Empty only when the box is null, unlike Minecraft, which checks the shape's voxels.
        return box == null;
    }
}
