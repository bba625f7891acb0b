package com.brivezo.client.assist;

import com.brivezo.DebugFlags;
import com.brivezo.client.render.ModelSymmetry;
import com.brivezo.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Placement-state resolver. For the block about to be placed it round-trips the real
 * {@code Block#getStateForPlacement} for a set of candidate camera looks, each at several points on the click face,
 * and returns the hit + rotation whose resulting state best matches the desired one.
 */
final class PlacementSolver {
    private PlacementSolver() {}

    /** A resolved placement: the hit to click and the camera to match, plus whether the solver had to rotate it. */
    record Solution(BlockHitResult hit, float yaw, float pitch, boolean needRotate) {}

    private record Look(float yaw, float pitch, boolean needRotate, int cost) {}

    private record Candidate(BlockPos support, Direction face, boolean selfClick) {}

    /** Best-effort solution for {@code desired} at {@code target}, or {@code null} when no orientation can match. */
    static Solution solve(Minecraft mc, BlockPos target, BlockState desired, ItemStack stack) {
        return solve(mc, target, desired, stack, false);
    }

    /**
     * As above. When {@code faceOnly} and the desired state has a FACING or ORIENTATION property, only the real look
     * is tried - the click face supplies that orientation.
     */
    static Solution solve(Minecraft mc, BlockPos target, BlockState desired, ItemStack stack, boolean faceOnly) {
        LocalPlayer player = mc.player;
        Level level = mc.level;
        if (player == null || level == null) return null;
        Block block = desired.getBlock();
        // Yaw, pitch and sneak are saved here because probe overwrites them on every try while
        // asking the block for its placement state. The finally block restores all three on every
        // return path.
        float origYaw = player.getYRot();
        float origPitch = player.getXRot();
        boolean origSneak = player.isShiftKeyDown();
        // The looks are built once and shared by both passes.
        List<Look> looks = candidateLooks(origYaw, origPitch, desired, faceOnly);
        try {
            Solution best = probe(mc, player, block, desired, stack, looks, realSupports(level, target), target);
            if (best != null) return best;
            // Self-clicks on the target are tried only after every real support has failed, and
            // only with angel placement enabled.
            if (!ConfigManager.get().assistAngelPlacement) return null;
            return probe(mc, player, block, desired, stack, looks, selfClicks(target), target);
        } finally {
            player.setYRot(origYaw);
            player.setXRot(origPitch);
            player.setShiftKeyDown(origSneak);
        }
    }

    /** Probe {@code candidates} and return the best match, or {@code null} when none scored below the heavy penalty. */
    private static Solution probe(Minecraft mc, LocalPlayer player, Block block, BlockState desired,
            ItemStack stack, List<Look> looks, List<Candidate> candidates, BlockPos target) {
        Level level = mc.level;
        boolean realSneak = player.isShiftKeyDown();
        Solution best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Candidate cand : candidates) {
            Direction clickedFace = cand.face(); // face of the support that the click lands on, pointing back at target
            if (!faceAllowed(stack, desired, clickedFace)) continue;
            BlockPos support = cand.support();

            // Sneak when the support would consume the use, so the click places instead of interacting;
            // such supports carry a small penalty.
            boolean interactive = !cand.selfClick() && Interactions.consumesUse(level, support, level.getBlockState(support));
            int interactPenalty = interactive ? 3 : 0;
            player.setShiftKeyDown(realSneak || interactive);

            for (Vec3 hitVec : faceHitPoints(support, clickedFace)) {
                BlockHitResult hit = new BlockHitResult(hitVec, clickedFace, support, false);
                for (Look look : looks) {
                    // Per look, ask the block what it would actually become.
                    player.setYRot(look.yaw());
                    player.setXRot(look.pitch());
                    BlockPlaceContext ctx = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, hit);
                    // BlockPlaceContext can resolve the hit to a cell other than target. Such hits
                    // would place somewhere else, so they are skipped.
                    if (!ctx.canPlace() || !ctx.getClickedPos().equals(target)) continue;
                    BlockState got = block.getStateForPlacement(ctx);
                    // A null state means the block refuses this placement. A state of another
                    // block can't be scored against desired.
                    if (got == null || got.getBlock() != block) continue;
                    // Penalties add up. An exact state from the real look on an interactive
                    // support scores 3, while an exact state from a rotated look on a plain
                    // support scores 1 and wins.
                    int score = mismatch(got, desired) + interactPenalty + look.cost();
                    // Strict less-than keeps the first of several equal scores, so the order of
                    // supports, hit points and looks decides ties.
                    if (score < bestScore) {
                        bestScore = score;
                        best = new Solution(hit, look.yaw(), look.pitch(), look.needRotate());
                        // Zero needs the real look, a non-interactive support and no property
                        // mismatch.
                        if (bestScore == 0) return best; // exact - can't do better
                    }
                }
            }
        }
        // Reject only hits that leave a heavy orientation property wrong; lighter mismatches are still accepted.
        return bestScore < HEAVY_PENALTY ? best : null;
    }

    // --- candidate supports -------------------------------------------------------------------------

    /** Directions from the target to its candidate supports, in this order; {@code DOWN} comes first so it wins ties. */
    private static final Direction[] SUPPORT_ORDER = {
            Direction.DOWN, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP
    };

    private static List<Candidate> realSupports(Level level, BlockPos target) {
        List<Candidate> out = new ArrayList<>(SUPPORT_ORDER.length);
        for (Direction toSupport : SUPPORT_ORDER) {
            BlockPos support = target.relative(toSupport);
            BlockState sb = level.getBlockState(support);
            if (sb.isAir() || sb.canBeReplaced()) continue; // air/replaceable blocks can't be clicked against
            // The clicked face is the support's side facing the target. A support below (DOWN) is
            // clicked on its UP face.
            out.add(new Candidate(support, toSupport.getOpposite(), false));
        }
        return out;
    }

    /** Angel candidates: click the target itself, for when there is no real support next to it. */
    private static List<Candidate> selfClicks(BlockPos target) {
        List<Candidate> out = new ArrayList<>(SUPPORT_ORDER.length);
        for (Direction toSupport : SUPPORT_ORDER) out.add(new Candidate(target, toSupport.getOpposite(), true));
        return out;
    }

    // --- placement-axis restrictions ----------------------------------------------------------------

    private static boolean faceAllowed(ItemStack stack, BlockState desired, Direction clickedFace) {
        if (DebugFlags.useVanillaFastPaths() && desired.getBlock() instanceof LanternBlock && desired.hasProperty(LanternBlock.HANGING)) {
            // A hanging lantern is clicked on the underside of the block above; a standing one on
            // top of the block below.
            return desired.getValue(LanternBlock.HANGING) ? clickedFace == Direction.DOWN : clickedFace == Direction.UP;
        }
        if (stack.getItem() instanceof StandingAndWallBlockItem swbi) {
            if (desired.getBlock() == swbi.getBlock()) return clickedFace == Direction.UP; // standing form needs the floor
            if (desired.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
                return clickedFace == desired.getValue(BlockStateProperties.HORIZONTAL_FACING); // wall form: face IS the wall
            return clickedFace.getAxis().isHorizontal(); // wall item, no facing prop: anchor on a side
        }
        return true;
    }

    // --- look sweep ---------------------------------------------------------------------------------

    /**
     * The candidate camera orientations. First entry is the real look (no rotation); the rest are cardinal yaws and
     * straight up/down pitches, plus extra looks for ROTATION_16 and ORIENTATION states.
     */
    private static List<Look> candidateLooks(float yaw, float pitch, BlockState desired, boolean faceOnly) {
        // The capacity covers the real look plus six fixed ones. ROTATION_16 adds 16 more and
        // ORIENTATION adds 8.
        List<Look> looks = new ArrayList<>(7);
        looks.add(new Look(yaw, pitch, false, 0));
        // The click face already determines FACING / ORIENTATION, so no rotation is needed for those in face-only mode.
        if (faceOnly && (desired.hasProperty(BlockStateProperties.FACING) || desired.hasProperty(BlockStateProperties.ORIENTATION)))
            return looks;
        if (!ConfigManager.get().assistAutoRotate) return looks;
        looks.add(new Look(0f, 0f, true, 1));   // cardinal yaws at level pitch
        looks.add(new Look(90f, 0f, true, 1));
        looks.add(new Look(180f, 0f, true, 1));
        looks.add(new Look(-90f, 0f, true, 1));
        looks.add(new Look(yaw, -90f, true, 1)); // straight up / straight down
        looks.add(new Look(yaw, 90f, true, 1));
        if (desired.hasProperty(BlockStateProperties.ROTATION_16)) {
            // This adds 16 steps of 22.5 degrees, e.g. segment 4 is yaw 90. Segments 0, 4 and 8
            // repeat cardinal looks already listed; at equal cost the earlier entry is kept.
            for (int seg = 0; seg < 16; seg++) looks.add(new Look(seg * 22.5f, 0f, true, 1));
        }
        // ORIENTATION combines a vertical and a horizontal direction: try up/down at each cardinal yaw.
        if (desired.hasProperty(BlockStateProperties.ORIENTATION)) {
            for (float y : new float[]{0f, 90f, 180f, -90f}) {
                looks.add(new Look(y, -90f, true, 1));
                looks.add(new Look(y, 90f, true, 1));
            }
        }
        return looks;
    }

    // --- hit points ---------------------------------------------------------------------------------

    /** A small grid of points on the face the player clicks (the support's face pointing back at the target). */
    private static List<Vec3> faceHitPoints(BlockPos support, Direction clickedFace) {
        List<Vec3> out = new ArrayList<>(5);
        // Several points matter for blocks whose state depends on where the click lands on the
        // face, such as the upper or lower half.
        out.add(facePoint(support, clickedFace, 0.5, 0.5)); // center first: the common case
        for (double a : new double[]{0.25, 0.75})
            for (double b : new double[]{0.25, 0.75}) out.add(facePoint(support, clickedFace, a, b));
        return out;
    }

    /** A point on the given face of {@code support}; {@code u,v} in 0..1 are its two coordinates across that face. */
    private static Vec3 facePoint(BlockPos support, Direction clickedFace, double u, double v) {
        double x = support.getX(), y = support.getY(), z = support.getZ();
        Direction.Axis axis = clickedFace.getAxis();
        // Positive faces lie on the far side of the cell (coordinate + 1), negative ones on the
        // near side (+ 0).
        double fixed = clickedFace.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
        return switch (axis) {
            // E.g. the EAST face of (10, 64, 5) at u 0.25, v 0.75 is (11, 64.25, 5.75).
            case X -> new Vec3(x + fixed, y + u, z + v);
            case Y -> new Vec3(x + u, y + fixed, z + v);
            case Z -> new Vec3(x + u, y + v, z + fixed);
        };
    }

    // --- scoring ------------------------------------------------------------------------------------

    /** Cost of a wrong heavy (orientation/shape) property; any score at or above it is rejected. */
    private static final int HEAVY_PENALTY = 1000;

    /**
     * Properties are matched by name, so every property called "type" counts as heavy unless a
     * fast path below handles it first.
     */
    private static final Set<String> HEAVY = Set.of("facing", "axis", "half", "type", "face", "hanging",
            "orientation", "rotation", "attachment", "tilt", "vertical_direction");

    /** Distance between the placed and the desired state: heavy properties cost {@link #HEAVY_PENALTY}, others 1. */
    private static int mismatch(BlockState got, BlockState desired) {
        int score = 0;
        boolean fast = DebugFlags.useVanillaFastPaths();
        for (Property<?> prop : desired.getProperties()) {
            // A property that the placed state lacks costs nothing.
            if (!got.hasProperty(prop) || got.getValue(prop).equals(desired.getValue(prop))) continue;
            // Fast path: states that a later pass can finish are treated as cheap mismatches.
            if (fast && prop == SlabBlock.TYPE && desired.getValue(SlabBlock.TYPE) == SlabType.DOUBLE) {
                score += 1; // a single slab can be completed to a double one afterwards
                continue;
            }
            if (fast && prop == BlockStateProperties.CHEST_TYPE && desired.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE) {
                // When LEFT or RIGHT is desired, a single chest costs 1 and the other half is a
                // heavy mismatch.
                score += got.getValue(BlockStateProperties.CHEST_TYPE) == ChestType.SINGLE ? 1 : HEAVY_PENALTY;
                continue;
            }
            if (fast && prop == BlockStateProperties.HORIZONTAL_FACING && desired.getBlock() instanceof FenceGateBlock
                    && got.getValue(BlockStateProperties.HORIZONTAL_FACING) == desired.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite()) {
                score += 1; // a fence gate facing the opposite way
                continue;
            }
            score += HEAVY.contains(prop.getName()) ? HEAVY_PENALTY : 1;
        }
        // Outside the fast path, a heavy mismatch that renders identically still counts as nearly matching.
        if (!fast && score >= HEAVY_PENALTY && ModelSymmetry.visuallyEqual(got, desired)) return 1;
        return score;
    }
}
