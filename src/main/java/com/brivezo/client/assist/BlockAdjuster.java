package com.brivezo.client.assist;

import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.CopperGolemStatueBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side helpers that bring an already-placed block to its desired
 * state. When a position already holds the right block but with a different
 * state (repeater delay, comparator mode, lever power...), these step it by
 * right-clicking the block, one use per step. Also holds the tool helpers
 * used to convert blocks with an axe, shovel or hoe and to use other items
 * on a block.
 */
final class BlockAdjuster {

    private BlockAdjuster() {}

    /**
     * Whether {@code placed} is the same block as {@code desired} but in a way
     * we can adjust with a couple of interactions (another repeater delay, a
     * comparator mode toggle, a lever/door/trapdoor/gate flip, more candles,
     * pickles or layers, a double slab, lighting, or missing water) — as
     * opposed to a wholesale wrong block.
     */
    static boolean canAdjust(BlockState placed, BlockState desired) {
        // A different block can never be reached by interacting, so it counts as wrong rather than
        // adjustable.
        if (placed.getBlock() != desired.getBlock()) return false;
        // Missing water is refilled with a water bucket.
        if (needsWaterlog(placed, desired)) return true;
        if (desired.getBlock() instanceof RepeaterBlock) {
            return !desired.getValue(RepeaterBlock.DELAY).equals(placed.getValue(RepeaterBlock.DELAY));
        }
        if (desired.getBlock() instanceof ComparatorBlock) {
            return desired.getValue(ComparatorBlock.MODE) != placed.getValue(ComparatorBlock.MODE);
        }
        if (desired.getBlock() instanceof CandleBlock) {
            // Counts are only ever raised: a placed state with more candles, pickles, layers or
            // segments than desired is not adjustable.
            return desired.getValue(CandleBlock.CANDLES) > placed.getValue(CandleBlock.CANDLES)
                    || (desired.getValue(CandleBlock.LIT) && !placed.getValue(CandleBlock.LIT));
        }
        if (desired.getBlock() instanceof CandleCakeBlock) {
            return desired.getValue(CandleCakeBlock.LIT) && !placed.getValue(CandleCakeBlock.LIT);
        }
        if (desired.getBlock() instanceof SeaPickleBlock) {
            return desired.getValue(SeaPickleBlock.PICKLES) > placed.getValue(SeaPickleBlock.PICKLES);
        }
        if (desired.getBlock() instanceof SnowLayerBlock) {
            return desired.getValue(SnowLayerBlock.LAYERS) > placed.getValue(SnowLayerBlock.LAYERS);
        }
        // Segmentable blocks are only adjusted when the facing already lines up.
        if (desired.getBlock() instanceof net.minecraft.world.level.block.SegmentableBlock seg) {
            return segmentFacingMatches(placed, desired)
                    && desired.getValue(seg.getSegmentAmountProperty())
                        > placed.getValue(seg.getSegmentAmountProperty());
        }
        if (desired.getBlock() instanceof SlabBlock) {
            return desired.getValue(SlabBlock.TYPE) == SlabType.DOUBLE
                    && placed.getValue(SlabBlock.TYPE) != SlabType.DOUBLE;
        }
        if (desired.getBlock() instanceof LeverBlock) {
            return toggles(placed, desired, BlockStateProperties.POWERED) > 0;
        }
        if (desired.getBlock() instanceof DoorBlock) {
            // Only the lower half of a door is adjusted.
            if (isDoorUpperHalf(placed)) return false;
            return toggles(placed, desired, BlockStateProperties.OPEN) > 0;
        }
        if (desired.getBlock() instanceof TrapDoorBlock || desired.getBlock() instanceof FenceGateBlock) {
            return toggles(placed, desired, BlockStateProperties.OPEN) > 0;
        }
        if (desired.getBlock() instanceof CampfireBlock) {
            // A lit mismatch in either direction counts. adjust lights the campfire with flint and
            // steel or puts it out with a shovel.
            return desired.getValue(CampfireBlock.LIT) != placed.getValue(CampfireBlock.LIT);
        }
        if (desired.getBlock() instanceof net.minecraft.world.level.block.CopperGolemStatueBlock) {
            return desired.getValue(net.minecraft.world.level.block.CopperGolemStatueBlock.POSE)
                    != placed.getValue(net.minecraft.world.level.block.CopperGolemStatueBlock.POSE);
        }
        return false;
    }

    /**
     * Adjusts the already-placed block at {@code pos} toward {@code desired}
     * by sending interaction packets. Which state properties this cycles
     * mirrors {@link #canAdjust}; states it doesn't handle are left alone.
     */
    static void adjust(Minecraft mc, BlockPos pos, BlockState desired) {
        if (mc.player == null || mc.level == null || mc.gameMode == null) return;
        BlockState placed = mc.level.getBlockState(pos);
        if (placed.getBlock() != desired.getBlock()) return;

        if (desired.getBlock() instanceof RepeaterBlock) {
            // Each use advances the repeater delay by one and wraps from 4 back to 1, so the count
            // is taken mod 4. Placed 3 and desired 1 give floorMod(-2, 4) = 2 uses (3→4→1).
            cycle(mc, pos, Math.floorMod(
                    desired.getValue(RepeaterBlock.DELAY) - placed.getValue(RepeaterBlock.DELAY), 4));
        } else if (desired.getBlock() instanceof ComparatorBlock) {
            // The comparator has two modes, so one use always flips to the other.
            cycle(mc, pos, desired.getValue(ComparatorBlock.MODE) != placed.getValue(ComparatorBlock.MODE) ? 1 : 0);
        } else if (desired.getBlock() instanceof CandleBlock) {
            // One use per missing candle; lighting is handled below.
            cycle(mc, pos, desired.getValue(CandleBlock.CANDLES) - placed.getValue(CandleBlock.CANDLES));
        } else if (desired.getBlock() instanceof SeaPickleBlock) {
            cycle(mc, pos, desired.getValue(SeaPickleBlock.PICKLES) - placed.getValue(SeaPickleBlock.PICKLES));
        } else if (desired.getBlock() instanceof SnowLayerBlock) {
            cycle(mc, pos, desired.getValue(SnowLayerBlock.LAYERS) - placed.getValue(SnowLayerBlock.LAYERS));
        } else if (desired.getBlock() instanceof net.minecraft.world.level.block.SegmentableBlock seg
                && segmentFacingMatches(placed, desired)) {
            var amount = seg.getSegmentAmountProperty();
            cycle(mc, pos, desired.getValue(amount) - placed.getValue(amount));
        } else if (desired.getBlock() instanceof SlabBlock && desired.getValue(SlabBlock.TYPE) == SlabType.DOUBLE) {
            if (placed.getValue(SlabBlock.TYPE) == SlabType.TOP) {
                // A top slab only merges when its bottom face is clicked.
                mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(
                        Vec3.atCenterOf(pos).add(0.0, -0.5, 0.0), Direction.DOWN, pos, false));
            } else {
                cycle(mc, pos, placed.getValue(SlabBlock.TYPE) == SlabType.DOUBLE ? 0 : 1);
            }
        } else if (desired.getBlock() instanceof LeverBlock) {
            cycle(mc, pos, toggles(placed, desired, BlockStateProperties.POWERED));
        } else if (desired.getBlock() instanceof DoorBlock) {
            if (!isDoorUpperHalf(placed)) {
                cycle(mc, pos, toggles(placed, desired, BlockStateProperties.OPEN));
            }
        } else if (desired.getBlock() instanceof TrapDoorBlock || desired.getBlock() instanceof FenceGateBlock) {
            cycle(mc, pos, toggles(placed, desired, BlockStateProperties.OPEN));
        } else if (desired.getBlock() instanceof CopperGolemStatueBlock) {
            cycle(mc, pos, cyclePoseSteps(placed, desired));
        }
        // Light a lit-target block with flint&steel, or put out an unlit-target
        // campfire with a shovel.
        if (desired.getBlock() instanceof CampfireBlock
                && !desired.getValue(CampfireBlock.LIT) && placed.getValue(CampfireBlock.LIT)
                && ConfigManager.get().assistUseShovel) {
            applyTool(mc, pos, ToolKind.SHOVEL);
        } else if (wantsLighting(placed, desired) && ConfigManager.get().assistUseFlintAndSteel) {
            applyTool(mc, pos, ToolKind.FLINT_AND_STEEL);
        }
        // Waterlogging runs last, after any cycling and tool use on the same block.
        if (needsWaterlog(placed, desired) && ConfigManager.get().assistUseWaterBucket) waterlog(mc, pos);
    }

    private static boolean needsWaterlog(BlockState placed, BlockState desired) {
        return desired.hasProperty(BlockStateProperties.WATERLOGGED)
                && desired.getValue(BlockStateProperties.WATERLOGGED)
                && placed.hasProperty(BlockStateProperties.WATERLOGGED)
                && !placed.getValue(BlockStateProperties.WATERLOGGED);
    }

    /** No new waterlog attempt is made before this tick. */
    private static volatile int waterlogPausedUntilTick = Integer.MIN_VALUE;

    /**
     * Uses a water bucket on {@code pos}, but only when a ray from the eye
     * toward the block's center hits {@code pos} itself. The view is turned
     * toward the block for the use and restored afterwards.
     */
    private static void waterlog(Minecraft mc, BlockPos pos) {
        var player = mc.player;
        // The initial MIN_VALUE means the first attempt is never held back.
        // A pause more than 40 ticks ahead belongs to an earlier tick count and is ignored.
        if (player.tickCount < waterlogPausedUntilTick
                && waterlogPausedUntilTick - player.tickCount <= 40) return;
        Vec3 eye = player.getEyePosition();
        Vec3 dir = Vec3.atCenterOf(pos).subtract(eye);
        // The ray runs one block past the interaction range along the line to the center, so it
        // always reaches the target.
        Vec3 end = eye.add(dir.normalize().scale(player.blockInteractionRange() + 1.0));
        BlockHitResult clip = mc.level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // The use is skipped unless the first block hit is pos itself, so the water cannot land on
        // a block in between.
        if (clip.getType() != HitResult.Type.BLOCK || !clip.getBlockPos().equals(pos)) return;
        // This is captured before the use: a spill lands on the neighbour across this face, which
        // is where recoverStrayWater looks.
        Direction spillFace = clip.getDirection();
        float prevYaw = player.getYRot();
        float prevPitch = player.getXRot();
        // A bucket is used with useItem, not useItemOn, so its target comes from the player's
        // view. That is why face() runs first.
        withTool(mc, it -> it == Items.WATER_BUCKET, Items.WATER_BUCKET, () -> {
            face(player, pos);
            mc.gameMode.useItem(player, InteractionHand.MAIN_HAND);
            // If the block didn't become waterlogged, pick up any spilled water
            // and pause further attempts.
            var after = mc.level.getBlockState(pos);
            boolean waterlogged = after.hasProperty(BlockStateProperties.WATERLOGGED)
                    && after.getValue(BlockStateProperties.WATERLOGGED);
            if (!waterlogged) {
                recoverStrayWater(mc, pos, spillFace);
                // 40 ticks at 20 ticks per second.
                waterlogPausedUntilTick = player.tickCount + 40; // 2s back-off
            }
        });
        // The view is restored outside withTool, after any slot swap has been undone, and it is
        // sent so the server sees it too.
        player.setYRot(prevYaw);
        player.setXRot(prevPitch);
        LookPackets.sendRot(player, prevYaw, prevPitch);
    }

    /**
     * With an empty bucket held, scoops up a water source at {@code pos} or
     * at the block next to it on the clicked face.
     */
    private static void recoverStrayWater(Minecraft mc, BlockPos pos, Direction spillFace) {
        var player = mc.player;
        // A failed waterlog leaves an empty bucket in the selected slot. Any other item means
        // there is nothing to scoop with.
        if (player.getInventory().getSelectedItem().getItem() != Items.BUCKET) return;
        // pos is checked before its neighbour on the clicked face.
        for (BlockPos p : new BlockPos[] {pos, pos.relative(spillFace)}) {
            var fs = mc.level.getBlockState(p).getFluidState();
            if (fs.getType() != net.minecraft.world.level.material.Fluids.WATER || !fs.isSource()) continue;
            face(player, p);
            mc.gameMode.useItem(player, InteractionHand.MAIN_HAND);
            // Once the bucket is full it cannot scoop again, so the loop stops.
            if (player.getInventory().getSelectedItem().getItem() == Items.WATER_BUCKET) return;
        }
    }

    /** Turns the player's view to look directly at {@code target}. */
    private static void face(net.minecraft.client.player.LocalPlayer player, BlockPos target) {
        Vec3 dir = Vec3.atCenterOf(target).subtract(player.getEyePosition());
        double horiz = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Yaw 0 looks toward +Z and grows toward -X. A target straight ahead on +Z gives yaw 0,
        // and one on +X gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        // Pitch is negative when looking up, so a target straight overhead gives -90.
        float pitch = (float) Math.toDegrees(-Math.atan2(dir.y, horiz));
        player.setYRot(yaw);
        player.setXRot(pitch);
        LookPackets.sendRot(player, yaw, pitch);
    }

    /** Whether {@code desired} is a lit candle, candle cake or campfire that {@code placed} isn't yet. */
    private static boolean wantsLighting(BlockState placed, BlockState desired) {
        var block = desired.getBlock();
        if (block instanceof CandleBlock) {
            return desired.getValue(CandleBlock.LIT) && !placed.getValue(CandleBlock.LIT);
        }
        if (block instanceof CandleCakeBlock) {
            return desired.getValue(CandleCakeBlock.LIT) && !placed.getValue(CandleCakeBlock.LIT);
        }
        if (block instanceof CampfireBlock) {
            return desired.getValue(CampfireBlock.LIT) && !placed.getValue(CampfireBlock.LIT);
        }
        return false;
    }

    /** A facing-less segmentable always matches; otherwise the facing must already line up. */
    private static boolean segmentFacingMatches(BlockState placed, BlockState desired) {
        if (!desired.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return true;
        return placed.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                && desired.getValue(BlockStateProperties.HORIZONTAL_FACING)
                        == placed.getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    /** Whether {@code placed} is the upper half of a door. */
    private static boolean isDoorUpperHalf(BlockState placed) {
        return placed.hasProperty(DoorBlock.HALF)
                && placed.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER;
    }

    /**
     * Returns 0 or 1. It is 0 when either state lacks the property, so no click is made on a state
     * that cannot take it.
     */
    private static int toggles(BlockState placed, BlockState desired, BooleanProperty prop) {
        if (!placed.hasProperty(prop) || !desired.hasProperty(prop)) return 0;
        return placed.getValue(prop).equals(desired.getValue(prop)) ? 0 : 1;
    }

    /** Right-clicks {@code pos} {@code times} times (a no-op for 0, e.g. an already-matching state). */
    private static void cycle(Minecraft mc, BlockPos pos, int times) {
        // A negative count, such as when more candles are placed than desired, is clamped to zero,
        // so this can only add and never remove.
        for (int i = 0; i < Math.max(0, times); i++) interact(mc, pos);
    }

    /** Right-clicks the center of the top face of the block at {@code pos} with the main hand. */
    static void interact(Minecraft mc, BlockPos pos) {
        // 0.5 above the center is the middle of the top face, which matches Direction.UP.
        Vec3 loc = Vec3.atCenterOf(pos).add(0.0, 0.5, 0.0);
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(loc, Direction.UP, pos, false));
    }

    /**
     * Number of right-clicks needed to step {@code placed}'s copper golem
     * statue {@code POSE} to {@code desired}'s, following the order of the
     * property's possible values; 0 if either pose isn't found.
     */
    private static int cyclePoseSteps(BlockState placed, BlockState desired) {
        var values = new java.util.ArrayList<>(
                net.minecraft.world.level.block.CopperGolemStatueBlock.POSE.getPossibleValues());
        int fi = values.indexOf(placed.getValue(net.minecraft.world.level.block.CopperGolemStatueBlock.POSE));
        int ti = values.indexOf(desired.getValue(net.minecraft.world.level.block.CopperGolemStatueBlock.POSE));
        // Uses step through the poses in the order the property lists them and wrap at the end.
        // With 4 values, going from index 3 to index 1 gives floorMod(1 - 3, 4) = 2 uses.
        return fi >= 0 && ti >= 0 ? Math.floorMod(ti - fi, values.size()) : 0;
    }

    // ─── Tool conversions ─────────────────────────────────────────────────
    // Stripping with an axe, making paths with a shovel and tilling with a hoe.

    /** The source blocks and the tool that converts them into a desired block. */
    record ToolStep(List<Block> sources, ToolKind tool) {}

    /**
     * Blocks a shovel turns into a dirt path; transformFor accepts exactly these as path sources.
     */
    private static final List<Block> PATH_SOURCES = List.of(
            Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.ROOTED_DIRT,
            Blocks.COARSE_DIRT, Blocks.PODZOL, Blocks.MYCELIUM);

    /** Source blocks offered for tilling into farmland. */
    private static final List<Block> TILL_SOURCES = List.of(
            Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.ROOTED_DIRT, Blocks.COARSE_DIRT);

    /** Hoe uses needed on a placed {@code source} to reach farmland. */
    private static final java.util.Map<Block, Integer> TILL_PASSES = java.util.Map.of(
            Blocks.DIRT, 1, Blocks.GRASS_BLOCK, 1, Blocks.DIRT_PATH, 1,
            Blocks.COARSE_DIRT, 2, Blocks.ROOTED_DIRT, 2);

    /** Stripped block → its base block, built on first use. */
    private static volatile java.util.Map<Block, Block> strippedToBase;

    /**
     * The tool step that produces {@code desired}, or null if it isn't a tool
     * conversion target or the tool is disabled or can't be obtained.
     */
    static ToolStep toolStepFor(net.minecraft.world.entity.player.Player player, Block desired) {
        BuildprintConfig cfg = ConfigManager.get();
        Block strip = strippableSource(desired);
        if (strip != null) {
            return cfg.assistUseAxe && canGetTool(player, ToolKind.AXE)
                    ? new ToolStep(List.of(strip), ToolKind.AXE) : null;
        }
        if (desired == Blocks.DIRT_PATH) {
            return cfg.assistUseShovel && canGetTool(player, ToolKind.SHOVEL)
                    ? new ToolStep(PATH_SOURCES, ToolKind.SHOVEL) : null;
        }
        if (desired == Blocks.FARMLAND) {
            return cfg.assistUseHoe && canGetTool(player, ToolKind.HOE)
                    ? new ToolStep(TILL_SOURCES, ToolKind.HOE) : null;
        }
        return null;
    }

    /** Uses of the step's tool to convert a placed {@code source} into {@code desired} (only tilling needs more than one). */
    static int toolPasses(Block source, Block desired) {
        // Sources missing from TILL_PASSES, and every non-farmland target, take one use.
        return desired == Blocks.FARMLAND ? TILL_PASSES.getOrDefault(source, 1) : 1;
    }

    /**
     * A tool use that turns a placed block into the desired one;
     * {@code passes} > 1 repeats the use at the same position (tilling).
     */
    record Transform(ToolKind tool, int passes) {}

    /**
     * The transform from {@code placed} to {@code desired}, or null when
     * there is none or the tool is disabled or can't be obtained.
     */
    static Transform transformFor(net.minecraft.world.entity.player.Player player,
                                   BlockState placed, BlockState desired) {
        BuildprintConfig cfg = ConfigManager.get();
        Block from = placed.getBlock();
        Block to = desired.getBlock();
        // The same block is handled by canAdjust and adjust, not by a conversion.
        if (from == to) return null;
        // Coarse and rooted dirt need two hoe uses, the first turning them into dirt. A placed
        // dirt path can be tilled here, but toolStepFor never offers it as a source.
        if (to == Blocks.FARMLAND && TILL_PASSES.containsKey(from)) {
            return cfg.assistUseHoe && canGetTool(player, ToolKind.HOE)
                    ? new Transform(ToolKind.HOE, TILL_PASSES.get(from)) : null;
        }
        if (to == Blocks.DIRT_PATH && PATH_SOURCES.contains(from)) {
            return cfg.assistUseShovel && canGetTool(player, ToolKind.SHOVEL) ? new Transform(ToolKind.SHOVEL, 1) : null;
        }
        if (strippableSource(to) == from) {
            return cfg.assistUseAxe && canGetTool(player, ToolKind.AXE) ? new Transform(ToolKind.AXE, 1) : null;
        }
        return null;
    }

    /** Applies a transform at {@code pos}. */
    static void applyTransform(Minecraft mc, BlockPos pos, Transform t) {
        applyTool(mc, pos, t.tool(), t.passes());
    }

    /** Uses {@code type}'s tool on the block at {@code pos} once. */
    static void applyTool(Minecraft mc, BlockPos pos, ToolKind type) {
        applyTool(mc, pos, type, 1);
    }

    /** Uses {@code type}'s tool {@code times} times (at least once) on the block at {@code pos}. */
    static void applyTool(Minecraft mc, BlockPos pos, ToolKind type, int times) {
        withTool(mc, type::matches, type.defaultTool(), () -> {
            // Zero or a negative count still gives one use; only tilling passes more than one.
            for (int i = 0; i < Math.max(1, times); i++) interact(mc, pos);
        });
    }

    /** Holds a stack of exactly {@code item} and uses it on {@code pos} once. */
    static void applyItem(Minecraft mc, BlockPos pos, Item item) {
        withTool(mc, it -> it == item, item, () -> interact(mc, pos));
    }

    /**
     * Runs {@code use} while holding a matching item: a hotbar match is
     * selected; in creative the {@code fallback} is put into the selected
     * slot; otherwise a match in the main inventory is swapped into the
     * selected slot with {@link ContainerInput#SWAP}. Everything is restored
     * afterwards. Does nothing if no matching item can be obtained.
     */
    private static void withTool(Minecraft mc, java.util.function.Predicate<Item> matches,
                                  Item fallback, Runnable use) {
        var player = mc.player;
        Inventory inv = player.getInventory();
        int sel = inv.getSelectedSlot();
        for (int s = 0; s < 9; s++) {
            if (matches.test(inv.getItem(s).getItem())) {
                inv.setSelectedSlot(s);
                use.run();
                inv.setSelectedSlot(sel);
                return;
            }
        }
        // This is tried only after the hotbar scan, so a tool already in the hotbar is preferred.
        // It needs a non-null fallback, which canGetTool mirrors.
        if (player.isCreative() && fallback != null) {
            // Put the fallback into the selected slot for the use, then
            // restore a copy of the original stack.
            var original = inv.getItem(sel).copy();
            var tool = new net.minecraft.world.item.ItemStack(fallback);
            inv.setItem(sel, tool);
            // Hotbar slot sel is slot 36 + sel in the inventory menu. The creative packet tells
            // the server about the stack, because setItem alone only changes the client's copy.
            mc.gameMode.handleCreativeModeItemAdd(tool, 36 + sel);
            use.run();
            inv.setItem(sel, original);
            mc.gameMode.handleCreativeModeItemAdd(original, 36 + sel);
            return;
        }
        for (int i = 9; i < 36; i++) {
            if (matches.test(inv.getItem(i).getItem())) {
                // SWAP with button sel exchanges inventory slot i with hotbar slot sel. Main
                // inventory indices 9..35 match the menu's slot numbers, so i is passed unchanged.
                // The second identical swap moves them back, together with whatever the use turned
                // the item into.
                mc.gameMode.handleContainerInput(
                        player.inventoryMenu.containerId, i, sel, ContainerInput.SWAP, player);
                use.run();
                mc.gameMode.handleContainerInput(
                        player.inventoryMenu.containerId, i, sel, ContainerInput.SWAP, player);
                return;
            }
        }
    }

    /** True when the player can reach {@code type}'s tool by any of the three sources {@link #withTool} checks — including creative fabrication. */
    static boolean canGetTool(net.minecraft.world.entity.player.Player player, ToolKind type) {
        // Creative counts only when the kind has a default tool, because withTool's creative
        // branch needs a non-null fallback.
        return canGet(player, type::matches, type.defaultTool() != null);
    }

    /** Same check for an exact item. */
    static boolean canGetItem(net.minecraft.world.entity.player.Player player, Item item) {
        return canGet(player, it -> it == item, true);
    }

    /**
     * This checks the same three sources in the same order as withTool: hotbar, then creative,
     * then main inventory. Keep both in step, or a step may be planned that withTool then cannot
     * carry out.
     */
    private static boolean canGet(net.minecraft.world.entity.player.Player player,
                                   java.util.function.Predicate<Item> matches, boolean creativeOk) {
        Inventory inv = player.getInventory();
        for (int s = 0; s < 9; s++) {
            if (matches.test(inv.getItem(s).getItem())) return true;
        }
        // Creative can supply the item.
        if (player.isCreative() && creativeOk) return true;
        for (int i = 9; i < 36; i++) {
            if (matches.test(inv.getItem(i).getItem())) return true;
        }
        return false;
    }

    /** The block that an axe strips into {@code stripped}, or null if none. */
    static Block strippableSource(Block stripped) {
        // Two threads may both build the map. Each builds an equivalent one, and the volatile
        // write publishes a fully built map.
        java.util.Map<Block, Block> m = strippedToBase;
        if (m == null) {
            m = buildStrippedToBase();
            strippedToBase = m;
        }
        return m.get(stripped);
    }

    private static java.util.Map<Block, Block> buildStrippedToBase() {
        // Identity keys are enough because each block is a single shared instance.
        java.util.Map<Block, Block> out = new java.util.IdentityHashMap<>();
        // Before 26.3, read AxeItem's strip map by reflection; otherwise, or
        // if that fails, scan the registry.
        if (!com.brivezo.compat.McVersion.IS_26_3_PLUS) {
        try {
            Class<?> axeItem = Class.forName("net.minecraft.world.item.AxeItem");
            var field = axeItem.getDeclaredField("STRIPPABLES");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            java.util.Map<Block, Block> baseToStripped = (java.util.Map<Block, Block>) field.get(null);
            // The strip map runs from base to stripped, so it is inverted here. If two bases strip
            // to the same block, putIfAbsent keeps the first one seen.
            for (var e : baseToStripped.entrySet()) out.putIfAbsent(e.getValue(), e.getKey());
            return out;
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            // fall back to the registry scan below
        }
        }
        // Pair each "stripped_" block with the block of the same id without
        // the prefix.
        for (Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            net.minecraft.resources.Identifier id =
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            String path = id.getPath();
            // Pairing is done by id, e.g. stripped_oak_log with oak_log. Stripped blocks whose
            // base id doesn't exist are skipped.
            if (!path.startsWith("stripped_")) continue;
            net.minecraft.resources.Identifier baseId = net.minecraft.resources.Identifier.fromNamespaceAndPath(
                    id.getNamespace(), path.substring("stripped_".length()));
            Block base = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(baseId).orElse(null);
            if (base != null && base != net.minecraft.world.level.block.Blocks.AIR) {
                out.putIfAbsent(block, base);
            }
        }
        return out;
    }
}
