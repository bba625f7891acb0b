/*
 * Holds two corners that can be changed one at a time and recomputes the box from them on each
 * call, so min, max, the sizes and the world-space box always reflect the latest corners whatever
 * order they were set in.
 */
package com.brivezo.schematic.selection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A box between two block corners, given in any order; both corners are inside the box. */
public final class RegionSelection {
    private BlockPos cornerA;
    private BlockPos cornerB;

    public RegionSelection(BlockPos cornerA, BlockPos cornerB) {
        // immutable() stores a fixed position, so a mutable BlockPos that the caller later moves
        // does not drag the corner along.
        this.cornerA = cornerA.immutable();
        this.cornerB = cornerB.immutable();
    }

    public void setCornerA(BlockPos pos) {
        cornerA = pos.immutable();
    }

    public void setCornerB(BlockPos pos) {
        cornerB = pos.immutable();
    }

    /** The lowest corner on every axis (inclusive). */
    public BlockPos min() {
        return new BlockPos(Math.min(cornerA.getX(), cornerB.getX()), Math.min(cornerA.getY(), cornerB.getY()),
                Math.min(cornerA.getZ(), cornerB.getZ()));
    }

    /** The highest corner on every axis (inclusive). */
    public BlockPos max() {
        return new BlockPos(Math.max(cornerA.getX(), cornerB.getX()), Math.max(cornerA.getY(), cornerB.getY()),
                Math.max(cornerA.getZ(), cornerB.getZ()));
    }

    public int sizeX() {
        // Inclusive on both ends: corners at x = 5 and x = 2 give 5 - 2 + 1 = 4 blocks.
        return Math.abs(cornerA.getX() - cornerB.getX()) + 1;
    }

    public int sizeY() {
        return Math.abs(cornerA.getY() - cornerB.getY()) + 1;
    }

    public int sizeZ() {
        return Math.abs(cornerA.getZ() - cornerB.getZ()) + 1;
    }

    public long volume() {
        // Widened to long before multiplying, so large boxes do not overflow int.
        return (long) sizeX() * sizeY() * sizeZ();
    }

    /** The box in world space, from min to max + 1, so it covers the whole of both corner blocks. */
    public AABB aabb() {
        BlockPos min = min(), max = max();
        // Corners at x = 2 and x = 5 give a box from 2.0 to 6.0, four blocks wide, which matches
        // sizeX.
        return new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1);
    }
}
