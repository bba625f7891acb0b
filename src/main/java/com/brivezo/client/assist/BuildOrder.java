/*
 * Maps a planned block state to one of three tier numbers using only the state, the level and the
 * position, keeping no state of its own. The decoration test runs first and goes purely by block
 * class, so a decoration block lands in its tier whatever its collision shape. Only states that
 * fail that test are split by their collision shape at the given position into full blocks and the
 * rest.
 */
package com.brivezo.client.assist;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SegmentableBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides which tier a planned cell belongs to. Three tiers:
 * <ol>
 *   <li>{@link #STRUCTURE} &mdash; states with a full-block collision shape.</li>
 *   <li>{@link #SHELL} &mdash; everything that is neither a full block nor decoration: panes, slabs,
 *       stairs, fences, doors, trapdoors...</li>
 *   <li>{@link #DECORATION} &mdash; torches, lanterns, candles, plants, redstone, rails, signs, banners
 *       and other trim.</li>
 * </ol>
 */
final class BuildOrder {
    /**
     * Tier numbers returned by tier; these three values are the only ones it can return.
     */
    static final int STRUCTURE = 0;
    static final int SHELL = 1;
    static final int DECORATION = 2;

    /**
     * Static helper only; never instantiated.
     */
    private BuildOrder() {
    }

    /** The tier a planned {@code desired} state at {@code pos} belongs to. */
    static int tier(BlockState desired, BlockGetter level, BlockPos pos) {
        // Checked before the shape test so that trim is classed by what it is rather than by its
        // shape, and a decoration block never reaches the full-block branch.
        if (isDecoration(desired.getBlock())) return DECORATION;
        // The shape is taken from the state, not just the block, so one block can fall into two
        // tiers: a double slab state has a full-block collision shape and returns STRUCTURE, while
        // a bottom slab falls through to SHELL.
        if (desired.isCollisionShapeFullBlock(level, pos)) return STRUCTURE;
        // Reached by every state that is neither decoration nor full-block, including states with
        // no collision shape at all.
        return SHELL;
    }

    /**
     * True when the block belongs to the decoration tier, judged by block type alone and not by
     * state.
     */
    private static boolean isDecoration(Block b) {
        // The instanceof tests also match every subclass of the listed types, so variants such as
        // wall forms need no entries of their own; redstone wire alone is matched by identity
        // against a single block.
        return b instanceof TorchBlock // wall_torch is a subclass
                || b instanceof RedstoneTorchBlock
                || b instanceof LanternBlock
                || b instanceof EndRodBlock
                || b instanceof CandleBlock
                || b instanceof SeaPickleBlock
                || b instanceof AmethystClusterBlock
                || b instanceof PointedDripstoneBlock
                || b instanceof VegetationBlock
                || b instanceof DoublePlantBlock
                || b instanceof GrowingPlantBlock
                || b instanceof VineBlock
                || b instanceof SegmentableBlock
                || b == Blocks.REDSTONE_WIRE
                || b instanceof DiodeBlock // repeaters and comparators
                || b instanceof ButtonBlock
                || b instanceof LeverBlock
                || b instanceof BasePressurePlateBlock
                || b instanceof BaseRailBlock
                || b instanceof TripWireBlock
                || b instanceof TripWireHookBlock
                || b instanceof CarpetBlock
                || b instanceof SnowLayerBlock
                || b instanceof SignBlock // wall_sign is a subclass
                || b instanceof AbstractBannerBlock
                || b instanceof AbstractSkullBlock
                || b instanceof LadderBlock
                || b instanceof FlowerPotBlock
                || b instanceof DecoratedPotBlock;
    }
}
