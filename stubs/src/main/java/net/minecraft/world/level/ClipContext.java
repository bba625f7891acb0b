// Stand-in for Minecraft's ClipContext: a ray from one point to another, and what it stops at.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    /**
     * The entity is dropped here, while Minecraft builds a collision context from it, and
     * Minecraft's Fluid also has a WATER choice.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Stand-in only: whether the ray stops at a cell holding {@code state}. */
    boolean stopsAt(BlockState state) {
        if (fluid != Fluid.NONE && !state.getFluidState().isEmpty()
                && (fluid == Fluid.ANY || state.getFluidState().isSource())) return true;
        return !state.isAir() && !(state.getBlock() instanceof LiquidBlock)
                && (block != Block.COLLIDER || state.isSolid());
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY
    }
}
