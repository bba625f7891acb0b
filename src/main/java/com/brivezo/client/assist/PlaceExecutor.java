package com.brivezo.client.assist;

import com.brivezo.compat.SwingCompat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Places exactly one block at one spot via a single use-on. Finds a face-aimed solution, equips the block,
 * optionally looks at it, and uses it. Every successful placement then runs {@link AssistAdjust} to bring the
 * block to the intended shape.
 */
final class PlaceExecutor {

    private PlaceExecutor() {}

    enum Result {
        PLACED,
        MISSING_ITEM, // we don't carry the block
        NO_SPOT,      // no face to place against, or the use did nothing
    }

    /**
     * Default: the solver may use any placement, not only face-aimed ones.
     */
    static Result place(Minecraft mc, PlaceTargeter.Target target) { return place(mc, target, false); }

    static Result place(Minecraft mc, PlaceTargeter.Target target, boolean faceOnly) {
        LocalPlayer player = mc.player;
        if (player == null || mc.gameMode == null) return Result.NO_SPOT;
        BlockState desired = target.desired();
        Block block = desired.getBlock();
        Item item = block.asItem();

        // The upper half of a grown plant is never placed directly.
        if (BoneMealSupport.isGrownUpperHalf(desired)) return Result.NO_SPOT;
        // Portal blocks are lit, not placed.
        if (PortalIgniter.wants(desired)) return PortalIgniter.light(mc, target.pos(), desired);

        // The plant source is already there: grow it in place instead of placing.
        Block plant = BoneMealSupport.plantSource(desired);
        // Growing needs no carried block item, only room for the grown plant.
        if (plant != null && mc.level != null && mc.level.getBlockState(target.pos()).is(plant)) {
            if (!BoneMealSupport.hasRoomToGrow(mc.level, target.pos())) return Result.NO_SPOT;
            AssistAdjust.adjust(mc, target.pos(), desired);
            return Result.PLACED;
        }

        // No block item carried: try a grow source or seed, then a source block a tool turns into the target.
        ToolKind toolAfter = null;
        int toolPasses = 1;
        // An AIR item means the block has no item form. The fallbacks run in order: grow source or
        // seed, then a source block that a tool converts.
        if (item == Items.AIR || !equip(mc, player, item)) {
            if (!equipGrowSource(mc, player, desired)) {
                BlockAdjuster.ToolStep step = BlockAdjuster.toolStepFor(player, block);
                Block source = step == null ? null : equipAny(mc, player, step.sources());
                if (source == null) {
                    // A block with no item form cannot be missing from the inventory, so it
                    // reports NO_SPOT.
                    return item == Items.AIR ? Result.NO_SPOT : Result.MISSING_ITEM;
                }
                toolAfter = step.tool();
                toolPasses = BlockAdjuster.toolPasses(source, block);
            }
        }

        // Solve with the stack that is now selected.
        ItemStack stack = player.getInventory().getSelectedItem();
        PlacementSolver.Solution sol = PlacementSolver.solve(mc, target.pos(), desired, stack, faceOnly);
        if (sol == null) return Result.NO_SPOT;

        // Rotate only for the use-on click; the original look is restored afterwards.
        float origYaw = player.getYRot();
        float origPitch = player.getXRot();
        // Exact float comparison: any difference from the current look needs a rotate.
        boolean rotate = sol.needRotate() && (sol.yaw() != origYaw || sol.pitch() != origPitch);
        if (rotate) {
            applyLook(player, sol.yaw(), sol.pitch());   // aim at the chosen face before the click
        } else if (isLookOriented(desired)) {
            syncLook(player);                            // sight-oriented block: sync the held rotation
        }

        // A support block with a right-click action swallows a plain use, so sneak while clicking it.
        BlockPos support = sol.hit().getBlockPos();
        // Only when not already sneaking; otherwise the existing crouch already suppresses the
        // support's own action.
        boolean sneak = !player.isShiftKeyDown() && mc.level != null
            && Interactions.consumesUse(mc.level, support, mc.level.getBlockState(support));
        // Captured before pushSneak so popSneak can send back what the server last had.
        net.minecraft.world.entity.player.Input restoreInput = sneak ? player.getLastSentInput() : null;
        // Sends only the shift flag, so every movement key is reported released while clicking.
        if (sneak) pushSneak(player);
        try {
            // Success is decided only by whether the use-on consumed the action; a PASS result
            // counts as NO_SPOT.
            boolean placed = mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, sol.hit()).consumesAction();
            if (placed) {
                SwingCompat.swing(player, InteractionHand.MAIN_HAND);
                // The tool is applied after the source block lands, with as many passes as the
                // conversion needs.
                if (toolAfter != null) BlockAdjuster.applyTool(mc, target.pos(), toolAfter, toolPasses);
                // Bring the placed block to the schematic's intended shape.
                AssistAdjust.adjust(mc, target.pos(), desired);
                PlacementDebug.record(mc, target.pos(), desired, sol, rotate);
                AssistSync.schedule(mc, target.pos());
            }
            return placed ? Result.PLACED : Result.NO_SPOT;
        } finally {
            // In finally so the crouch and look are restored even if the use throws. The sneak is
            // undone first, then the look.
            if (sneak) popSneak(player, restoreInput);
            if (rotate) {
                player.setYRot(origYaw);
                player.setXRot(origPitch);
                ServerLookSync.arm(mc);
            }
        }
    }

    /** Uncrouches the player while {@code use} runs, then crouches again. */
    static void withoutSneak(LocalPlayer player, Runnable use) {
        if (!player.isShiftKeyDown()) {
            use.run();
            return;
        }
        // Restore the last sent input rather than assuming sneak.
        net.minecraft.world.entity.player.Input restore = player.getLastSentInput();
        player.setShiftKeyDown(false);
        // Sends an empty input so the server treats the player as not sneaking during the use.
        player.connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerInputPacket(net.minecraft.world.entity.player.Input.EMPTY));
        try {
            use.run();
        } finally {
            player.setShiftKeyDown(true);
            player.connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerInputPacket(
                restore != null ? restore : net.minecraft.world.entity.player.Input.EMPTY));
        }
    }

    /** Press sneak locally and send the shift input to the server. */
    private static void pushSneak(LocalPlayer player) {
        player.setShiftKeyDown(true);
        player.connection.send(
            new net.minecraft.network.protocol.game.ServerboundPlayerInputPacket(
                new net.minecraft.world.entity.player.Input(false, false, false, false, false, true, false)));
    }

    /** Undo {@link #pushSneak}, sending back the given input (or none). */
    private static void popSneak(LocalPlayer player, net.minecraft.world.entity.player.Input restore) {
        player.setShiftKeyDown(false);
        player.connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerInputPacket(
            restore != null ? restore : net.minecraft.world.entity.player.Input.EMPTY));
    }

    /** Apply the solution's look (both fields) and sync it to the server. */
    private static void applyLook(LocalPlayer player, float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        syncLook(player);

    }

    /** Send the current look so the server registers it (one place for every sync). */
    private static void syncLook(LocalPlayer player) {
        LookPackets.sendCurrentLook(player);
    }

    private static boolean isLookOriented(BlockState desired) {
        return desired.hasProperty(BlockStateProperties.FACING)
            || desired.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
            || desired.hasProperty(BlockStateProperties.ORIENTATION);
    }

    /**
     * No block to carry: select the plant's growth source if bone meal can be had, or else the plant's seed.
     */
    private static boolean equipGrowSource(Minecraft mc, LocalPlayer player, BlockState desired) {
        Block plant = BoneMealSupport.plantSource(desired);
        if (plant != null && BoneMealSupport.canGetBoneMeal(player) && equipAny(mc, player, List.of(plant)) != null) {
            return true;
        }
        Item seed = BoneMealSupport.seedItem(desired);
        return seed != null && equip(mc, player, seed);
    }

    /** First of {@code blocks} the player carries (by item), selected as the held stack; the source used. */
    @javax.annotation.Nullable
    private static Block equipAny(Minecraft mc, LocalPlayer player, List<Block> blocks) {
        // List order is preference order; the first block the player can equip wins.
        for (Block b : blocks) {
            Item it = b.asItem();
            if (it != Items.AIR && equip(mc, player, it)) return b;
        }
        return null;
    }

    /** Select {@code item}: carried (hotbar preferred, else swapped in), or conjured in Creative. */
    static boolean equip(Minecraft mc, LocalPlayer player, Item item) {
        Inventory inv = player.getInventory();
        if (inv.getSelectedItem().getItem() == item) return true;
        for (int slot = 0; slot < 9; slot++) {
            if (inv.getItem(slot).getItem() == item) {
                inv.setSelectedSlot(slot);
                return true;
            }
        }
        // Creative is checked before the main inventory, so in Creative a matching main-inventory
        // stack is never swapped in. The conjured stack overwrites whatever was in the selected
        // slot.
        if (player.isCreative()) {
            int slot = inv.getSelectedSlot();
            ItemStack stack = new ItemStack(item);
            inv.setItem(slot, stack);
            // Hotbar slots start at menu slot 36.
            mc.gameMode.handleCreativeModeItemAdd(stack, 36 + slot);
            return true;
        }
        int sel = inv.getSelectedSlot();
        // Main inventory is slots 9–35, which use the same indices in the player's menu. SWAP with
        // button sel exchanges slot i with hotbar slot sel.
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).getItem() == item) {
                mc.gameMode.handleContainerInput(player.inventoryMenu.containerId, i, sel, ContainerInput.SWAP, player);
                // Re-checked because the swap may not have taken effect on the client.
                return inv.getSelectedItem().getItem() == item;
            }
        }
        return false;
    }
}
