package com.brivezo.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Structural model symmetry — "does changing the state change how the block LOOKS?"
 *
 * This checks the baked quads: the model's parts are collected once per state and fingerprinted
 * from their quads on every side. Identical fingerprints → identical look → the two states are
 * treated as visually equivalent.
 *
 * Blocks with a block entity are never treated as equivalent, and a waterlogged difference always
 * counts as a difference.
 */
public final class ModelSymmetry {
    private ModelSymmetry() {}

    /** State → fingerprint of its block model quads. */
    private static final Map<BlockState, Integer> SIGNATURE = new ConcurrentHashMap<>();

    /**
     * Whether placing {@code b} where {@code a} is expected costs nothing visual.
     *
     * @param a  the state the schematic describes (the expected block)
     * @param b  the state actually found in the world
     * @return   {@code true} if both are the same block and render to the same result
     */
    public static boolean visuallyEqual(BlockState a, BlockState b) {
        // The identity check also covers the case where both are null.
        if (a == b) return true;
        // Different blocks never count as equal, however similar they look.
        if (a == null || b == null || a.getBlock() != b.getBlock()) return false;
        // Block entities are never excused by how their model looks.
        if (a.getBlock() instanceof EntityBlock) return false;
        // Waterlogging is not part of the model fingerprint — compare it explicitly.
        if (a.hasProperty(BlockStateProperties.WATERLOGGED) && b.hasProperty(BlockStateProperties.WATERLOGGED)
                && a.getValue(BlockStateProperties.WATERLOGGED) != b.getValue(BlockStateProperties.WATERLOGGED)) {
            return false;
        }
        int sa = signature(a), sb = signature(b);
        return sa == sb;
    }

    private static int signature(BlockState state) {
        // The fingerprint is computed once per state and kept for later calls.
        return SIGNATURE.computeIfAbsent(state, ModelSymmetry::compute);
    }

    private static int compute(BlockState state) {
        Minecraft mc = Minecraft.getInstance();
        BlockStateModel blockModel = mc.getModelManager().getBlockStateModelSet().get(state);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // Fixed seed so random model variants give a stable fingerprint.
        blockModel.collectParts(RandomSource.create(42L), parts);
        // The order matters: parts in collected order, each with its six face lists, then its
        // unculled quads. The same quads in another order give another fingerprint.
        int h = 1;
        for (BlockStateModelPart part : parts) {
            for (Direction dir : Direction.values()) {
                h = 31 * h + part.getQuads(dir).hashCode();
            }
            h = 31 * h + part.getQuads(null).hashCode();
        }
        return h;
    }
}
