package com.brivezo.client.assist;

import com.brivezo.config.ConfigManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Build assist input handling: the place action (adjusts a set block in place or places via
 * {@link PlaceExecutor}), pick block and the toggle. Every entry point is gated on
 * {@link com.brivezo.config.BuildprintConfig#buildAssist}, so the feature is inert when off.
 *
 * <p>Adjusting is not throttled beyond the place cooldown; placing is limited by a short place cooldown,
 * and the "missing item" HUD message is throttled separately.</p>
 */
public final class BuildAssist {
    /** Ticks to wait before re-placing after a place attempt. */
    private static final int PLACE_COOLDOWN = 4;
    /** Ticks between repeats of the "missing item" HUD message. */
    private static final int MISSING_MSG_COOLDOWN = 20;
    /** Sentinel: has not fired yet. */
    private static final int NEVER = Integer.MIN_VALUE;

    /**
     * NEVER marks "not fired yet", so the first attempt is never on cooldown.
     */
    private static int lastPlaceTick = NEVER;
    private static int lastMissingTick = NEVER;

    private BuildAssist() {}

    public static boolean enabled() {
        return ConfigManager.get().buildAssist;
    }

    /** Toggle the feature, persist it, and confirm on the HUD. */
    public static void toggle() {
        boolean now = !enabled();
        ConfigManager.get().buildAssist = now;
        ConfigManager.save();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendOverlayMessage(Component.translatable(
                    now ? "buildprint.assist.on" : "buildprint.assist.off"));
        }
    }

    /**
     * Runs one place action of build assist: adjusts a set block in place first, otherwise places at the
     * resolved planned spot. Returns whether the action was claimed; false while assist is off.
     */
    public static boolean tryPlace(Minecraft mc) {
        if (!enabled() || mc.player == null || mc.level == null || mc.gameMode == null) return false;
        // Cooldowns are measured in the player's tick count.
        int tick = mc.player.tickCount;

        PlaceTargeter.Target aimed = PlaceTargeter.find(mc);
        if (aimed == null) {
            PlaceTargeter.Suppress why = PlaceTargeter.shouldSuppress(mc);
            // Returning false lets the normal use action run.
            if (why == null) return false; // not suppressed -> let the action pass through
            if (!onCooldown(lastMissingTick, tick, MISSING_MSG_COOLDOWN)) {
                lastMissingTick = tick;
                mc.player.sendOverlayMessage(Component.translatable(why == PlaceTargeter.Suppress.WANTS_AIR
                        ? "buildprint.assist.blocked_air" : "buildprint.assist.blocked_protected"));
            }
            return true; // suppressed -> claim the action so nothing else acts on it
        }

        // While on cooldown the press is still claimed, so the normal placement does not run
        // between assist placements.
        if (onCooldown(lastPlaceTick, tick, PLACE_COOLDOWN)) return true;
        lastPlaceTick = tick;

        Outcome outcome = apply(mc, aimed);
        if (outcome == Outcome.PLACED || outcome == Outcome.ADJUSTED) {
            return true;
        }
        // The suppression message and the failure messages share one cooldown, so at most one of
        // them shows per 20 ticks.
        if (!onCooldown(lastMissingTick, tick, MISSING_MSG_COOLDOWN)) {
            lastMissingTick = tick;
            if (outcome == Outcome.MISSING_ITEM) {
                // Name the last candidate item, or the required igniter when the block has no item.
                List<Item> want = BoneMealSupport.placementItems(aimed.desired());
                Item need = want.isEmpty()
                        ? PortalIgniter.requiredItem(aimed.desired())
                        : want.getLast();
                Component itemName = new ItemStack(need).getHoverName();
                mc.player.sendOverlayMessage(Component.translatable("buildprint.assist.missing", itemName));
            } else {
                mc.player.sendOverlayMessage(Component.translatable("buildprint.assist.nospot"));
            }
        }
        return true;
    }

    enum Outcome { PLACED, ADJUSTED, MISSING_ITEM, NO_SPOT }

    /** The adjust-or-place routine with full placement. */
    static Outcome apply(Minecraft mc, PlaceTargeter.Target aimed) {
        return apply(mc, aimed, false);
    }

    /**
     * Adjusts {@code aimed} in place when possible, otherwise resolves a buildable spot, adjusts that in
     * place or places it through {@link PlaceExecutor}. {@code faceOnly} is passed on to the placement.
     */
    static Outcome apply(Minecraft mc, PlaceTargeter.Target aimed, boolean faceOnly) {
        if (adjustInPlace(mc, aimed)) {
            return Outcome.ADJUSTED;
        }
        PlaceTargeter.Target target = PlaceTargeter.resolveBuildable(mc, aimed);
        if (target == null) {
            return Outcome.NO_SPOT;
        }
        // Resolved spot's block can already be adjusted in place.
        if (target != aimed && adjustInPlace(mc, target)) {
            return Outcome.ADJUSTED;
        }
        PlaceExecutor.Result result = PlaceExecutor.place(mc, target, faceOnly);
        if (result == PlaceExecutor.Result.PLACED) {
            // Follow-up hooks run only after a real placement, never after an adjust.
            com.brivezo.client.assist.SignSupport.onPlaced(mc, target);
            com.brivezo.client.assist.CrafterSupport.onPlaced(mc, target);
            return Outcome.PLACED;
        }
        return result == PlaceExecutor.Result.MISSING_ITEM ? Outcome.MISSING_ITEM : Outcome.NO_SPOT;
    }

    /**
     * Adjusts the block at the target when it is the desired block or can be adjusted into it, then
     * schedules a sync of that position. Returns false when nothing was adjusted.
     */
    private static boolean adjustInPlace(Minecraft mc, PlaceTargeter.Target target) {
        BlockState world = mc.level.getBlockState(target.pos());
        // A matching block in a different state is always adjusted. A different block is adjusted
        // only when canAdjust allows it.
        if (world.getBlock() != target.desired().getBlock() && !AssistAdjust.canAdjust(world, target.desired())) {
            return false;
        }
        AssistAdjust.adjust(mc, target.pos(), target.desired());
        AssistSync.schedule(mc, target.pos());
        return true;
    }

    /**
     * Pick block for build assist: equips the first available item that would place the aimed planned
     * block. Inert while assist is off.
     */
    public static boolean pickBlock(Minecraft mc) {
        if (!enabled()) return false;
        if (mc.player == null || mc.level == null || mc.gameMode == null) return false;
        PlaceTargeter.Target target = PlaceTargeter.find(mc);
        if (target == null) return false;
        List<Item> items = BoneMealSupport.placementItems(target.desired());
        if (items.isEmpty()) return false;
        // in order: block, then source plant, then planting item.
        for (Item item : items) {
            // Stops at the first item that equips. The action is claimed even when none of them
            // could be equipped.
            if (PlaceExecutor.equip(mc, mc.player, item)) break;
        }
        return true;
    }

    private static boolean onCooldown(int last, int now, int cooldown) {
        // NEVER is checked first because now - Integer.MIN_VALUE overflows to a negative value,
        // which would read as on cooldown. A negative gap from a smaller tick count (a new player
        // entity) does not count as on cooldown.
        return last != NEVER && now - last >= 0 && now - last < cooldown;
    }
}
