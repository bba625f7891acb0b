package com.brivezo.client.assist;

import com.brivezo.compat.SwingCompat;
import com.brivezo.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Clears removable blocks (the ones in the way of a build) while attack is held
 * on them.
 *
 * <p>A sweep starts when attack is pressed on a removable block and keeps mining
 * whatever removable block is aimed at for as long as the button stays held. It
 * stops when the button is released or the aim leaves a removable block.</p>
 */
public final class DestroyAssist {
    private DestroyAssist() {}

    public static boolean enabled() { return ConfigManager.get().destroyAssist; }

    /**
     * Start a sweep if a removable block is aimed at.
     *
     * @return {@code true} when the sweep took over the attack
     */
    public static boolean tryStart(Minecraft mc) {
        if (!enabled() || mc.player == null || mc.level == null || mc.gameMode == null) {
            return false;
        }
        final BlockPos pos = aimedBlock(mc);
        // Clearing the flag here keeps a flag left over from an earlier sweep from making tickHeld
        // or reset treat a normal dig as ours.
        if (pos == null || !PlaceTargeter.isRemovable(mc, pos)) {
            cleanupOnly = false;
            return false;
        }
        // Set before mining so that tickHeld keeps the sweep going and the release stops it.
        cleanupOnly = true;
        note(mc);
        mineRemovable(mc, pos);
        return true;
    }

    /**
     * Runs every client tick with the current state of the attack button.
     */
    public static void tickHeld(Minecraft mc, boolean held) {
        if (!held) {
            reset(mc);
            return;
        }
        // Only a sweep begun by tryStart is continued; a held attack that did not start one is
        // left to vanilla.
        if (!cleanupOnly || !enabled() || mc.player == null || mc.level == null || mc.gameMode == null) {
            return;
        }
        final BlockPos pos = aimedBlock(mc);
        if (pos != null && PlaceTargeter.isRemovable(mc, pos)) {
            mineRemovable(mc, pos);
        } else {
            // The flag stays set until release, so if the aim comes back to a removable block
            // while still held, mining resumes.
            stop(mc);
        }
    }

    // ------------------------------------------------------------------ internals

    /** Tick of the last mining step, so the target is mined at most once per tick. */
    private static int lastMineTick = Integer.MIN_VALUE;

    /**
     * Mine the target with the best tool, on the face that is aimed at.
     */
    private static void mineRemovable(Minecraft mc, BlockPos pos) {
        final LocalPlayer player = mc.player;
        // tryStart and tickHeld can both run in one tick; this keeps it to one
        // continueDestroyBlock call.
        if (player.tickCount == lastMineTick) return;
        lastMineTick = player.tickCount;

        // No usable slot means no tool we are willing to risk, so any dig in progress is
        // abandoned.
        if (!equipBestTool(mc, player, mc.level.getBlockState(pos))) {
            stop(mc);
            return;
        }

        // continueDestroyBlock handles the survival break and the creative
        // instant-break alike.
        if (mc.gameMode.continueDestroyBlock(pos, aimedFace(mc, pos))) {
            SwingCompat.swing(player, InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Select the best-ranked hotbar slot for breaking the block.
     *
     * <p>Tools one hit from breaking are never used; when nothing is usable the
     * sweep stops.</p>
     */
    private static boolean equipBestTool(Minecraft mc, LocalPlayer player, BlockState state) {
        if (player.isCreative()) return true; // destroy-only; the held stack is irrelevant

        final Inventory inv = player.getInventory();
        final int cur = inv.getSelectedSlot();
        final Holder<Enchantment> silk = silkTouch(mc);

        int bestSlot = -1;
        int bestRank = Integer.MIN_VALUE;
        // Only the nine hotbar slots, 0 to 8, can be selected directly.
        for (int s = 0; s < 9; s++) {
            final int rank = rank(inv.getItem(s), state, silk);
            // A tie goes to the slot already selected, so the hotbar does not
            // flicker between two equal tools from tick to tick.
            if (rank == Integer.MIN_VALUE) continue;
            if (rank > bestRank || (rank == bestRank && s == cur)) {
                bestRank = rank;
                bestSlot = s;
            }
        }
        // For example, every hotbar slot holds a tool with one durability point left.
        if (bestSlot < 0) return false;
        if (bestSlot != cur) inv.setSelectedSlot(bestSlot);
        return true;
    }

    /**
     * @return what we would rather break the block with, or
     *         {@link Integer#MIN_VALUE} for "not at all".
     */
    private static int rank(ItemStack st, BlockState state, Holder<Enchantment> silk) {
        if (aboutToBreak(st)) return Integer.MIN_VALUE;
        final boolean correct = !st.isEmpty() && st.isCorrectToolForDrops(state);
        // A correct tool with silk touch ranks highest.
        final boolean silky = correct && silk != null
                && EnchantmentHelper.getItemEnchantmentLevel(silk, st) > 0;
        if (silky) return 4;
        if (correct) return 3;
        if (st.isEmpty()) return 2; // bare hand — never loses anything
        return 1;                   // the wrong tool: still a break, at the slow rate
    }

    /**
     * One durability point left; a sweep should never be what breaks a tool.
     */
    private static boolean aboutToBreak(ItemStack st) {
        // With max damage 250, damage 249 leaves 1 point and the tool is skipped. Damage 248
        // leaves 2 and it is allowed.
        return st.isDamageableItem() && st.getMaxDamage() - st.getDamageValue() <= 1;
    }

    /** Null when there is no level or the enchantment cannot be looked up. */
    private static Holder<Enchantment> silkTouch(Minecraft mc) {
        if (mc.level == null) return null;
        try {
            // Both lookups throw when the entry is missing. Null then means rank never returns 4.
            return mc.level.registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.SILK_TOUCH);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** The aimed block, or null when no block is aimed at. */
    private static BlockPos aimedBlock(Minecraft mc) {
        // A miss can still be a BlockHitResult, so the type is checked as well.
        return mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                ? hit.getBlockPos() : null;
    }

    private static Direction aimedFace(Minecraft mc, BlockPos pos) {
        // The face is only trusted when the hit is on this very block; otherwise UP is used.
        return mc.hitResult instanceof BlockHitResult hit && hit.getBlockPos().equals(pos)
                ? hit.getDirection() : Direction.UP;
    }

    private static void stop(Minecraft mc) {
        // stopDestroyBlock is only called while a dig is actually in progress.
        if (mc.gameMode != null && mc.gameMode.isDestroying()) mc.gameMode.stopDestroyBlock();
    }

    /** Ends a sweep of ours; a dig that was not ours is left alone. */
    private static void reset(Minecraft mc) {
        if (cleanupOnly) stop(mc);
        cleanupOnly = false;
    }

    /** At most once every 60 ticks — it is reassurance, not a status display. */
    private static final int NOTE_COOLDOWN = 60;
    /**
     * Sentinel for "never shown"; tested before subtracting, because tick minus MIN_VALUE would
     * overflow.
     */
    private static final int NEVER = Integer.MIN_VALUE;
    private static int lastNoteTick = NEVER;

    private static void note(Minecraft mc) {
        final int tick = mc.player.tickCount;
        final int since = tick - lastNoteTick;
        // Last note at tick 100: tick 130 gives since 30 and stays quiet, tick 160 shows again. A
        // negative since means tickCount went backwards, and the note shows.
        if (lastNoteTick != NEVER && since >= 0 && since < NOTE_COOLDOWN) return;
        lastNoteTick = tick;
        mc.player.sendOverlayMessage(Component.translatable("buildprint.destroy.sweep"));
    }

    /** Whether the held swing began a dig of our own, so its release is ours to stop. */
    private static boolean cleanupOnly;
}
