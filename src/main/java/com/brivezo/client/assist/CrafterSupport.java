package com.brivezo.client.assist;

import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.compare.CrafterContents;
import com.brivezo.schematic.model.BlockEntityData;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CrafterBlock;

/**
 * Crafter automation for build assist: after a crafter is placed, its recorded disabled slots and slot
 * contents are queued and the crafter is opened. When its menu opens, the open is claimed, a crafter menu
 * is set up on the client, the recorded slots are disabled, the contents are filled with container clicks,
 * and the menu is closed again.
 *
 * <p>A queued entry that finds no crafter menu open within {@link #WINDOW} ticks expires.</p>
 */
public final class CrafterSupport {
    /** Ticks between placing the crafter and opening its menu before the queued requests expire. */
    private static final int WINDOW = 60;
    /** Per-open click budget. */
    private static final int CLICK_BUDGET = 192;
    /** First player inventory slot of the crafter menu, after the crafter's 9 slots 0..8. */
    private static final int INVENTORY_START = 9;
    /** One past the last hotbar slot of the crafter menu (9..35 inventory, 36..44 hotbar). */
    private static final int INVENTORY_END = 45;

    /**
     * tick is the player tick at queueing, used to expire the entry after WINDOW ticks.
     */
    private record Pending(int[] disabled, List<CrafterContents.Entry> contents, int tick) {}

    /**
     * handleMenuOpen may run off the client thread (it hands work to mc.execute), so the queue is
     * concurrent.
     */
    private static final Queue<Pending> PENDING = new ConcurrentLinkedQueue<>();

    private CrafterSupport() {}

    /**
     * A placed crafter: queues its recorded disabled slots and contents, as enabled in the config, and
     * opens it with a non-sneaking interaction.
     */
    static void onPlaced(Minecraft mc, PlaceTargeter.Target target) {
        if (mc.player == null || mc.level == null || mc.gameMode == null) return;
        BuildprintConfig cfg = ConfigManager.get();
        if (!cfg.assistLockCrafterSlots && !cfg.assistFillCrafters) return;
        if (!(target.desired().getBlock() instanceof CrafterBlock)) return;
        BlockEntityData data = target.blockEntity();
        if (data == null) return;
        // When locking is off, a shared empty array stands in, so the fill skips no slot.
        int[] disabled = cfg.assistLockCrafterSlots ? validSlots(data.nbt()) : NO_SLOTS;
        List<CrafterContents.Entry> contents = cfg.assistFillCrafters
                ? CrafterContents.read(data.nbt(), mc.level.registryAccess()) : List.of();
        // With nothing to apply, nothing is queued and the crafter is not opened.
        if (disabled.length == 0 && contents.isEmpty()) return;
        int now = mc.player.tickCount;
        PENDING.removeIf(p -> stale(now, p)); // bound the queue against opens that never arrive
        PENDING.add(new Pending(disabled, contents, now));
        // A sneaking use with an item in hand would not open the crafter, so sneak is lifted for
        // the interaction.
        PlaceExecutor.withoutSneak(mc.player, () -> BlockAdjuster.interact(mc, target.pos()));
    }

    private static final int[] NO_SLOTS = new int[0];

    /**
     * Claims a crafter menu open for the oldest queued entry that has not expired; the fill runs later on
     * the client thread. Returns false, leaving the packet to be handled normally, when no entry is queued.
     */
    public static boolean handleMenuOpen(ClientboundOpenScreenPacket packet) {
        // Other menu types pass through untouched.
        if (packet.getType() != MenuType.CRAFTER_3x3) return false;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.getConnection() == null) return false;
        int now = player.tickCount;
        Pending pending;
        // Each poll removes its entry, so one open consumes exactly one fresh entry; expired ones
        // are dropped on the way.
        while ((pending = PENDING.poll()) != null && stale(now, pending)) {
            // older entries expired; the queue is FIFO, so this reaches the current window or empties
        }
        // With no fresh entry the screen opens normally.
        if (pending == null) return false;
        Pending job = pending;
        int containerId = packet.getContainerId();
        mc.execute(() -> apply(mc, containerId, job));
        return true;
    }

    private static void apply(Minecraft mc, int containerId, Pending job) {
        LocalPlayer player = mc.player;
        ClientPacketListener conn = mc.getConnection();
        if (player == null || conn == null || mc.gameMode == null) return;
        AbstractContainerMenu previous = player.containerMenu;
        // Clicks act on the player's current menu, so a client-side crafter menu with this
        // container id is installed for the duration. The previous one is restored afterwards.
        CrafterMenu menu = MenuType.CRAFTER_3x3.create(containerId, player.getInventory());
        player.containerMenu = menu;
        try {
            // Disable the recorded slots first; the fill skips them.
            for (int slot : job.disabled()) {
                conn.send(new ServerboundContainerSlotStateChangedPacket(slot, containerId, false));
            }
            int budget = CLICK_BUDGET;
            for (CrafterContents.Entry entry : job.contents()) {
                // A return here still runs the finally block, so the close is sent and the
                // previous menu restored.
                if (budget <= 0) return;
                if (isDisabled(job.disabled(), entry.slot())) continue;
                budget = fill(mc, player, menu, containerId, entry.slot(), entry.stack(), budget);
            }
        } finally {
            // Always sent, even on early return or exception, so the server-side crafter menu is
            // closed.
            conn.send(new ServerboundContainerClosePacket(containerId));
            player.containerMenu = previous;
        }
    }

    /** Fills one crafter slot with {@code want} from player-menu sources; returns the remaining budget. */
    private static int fill(Minecraft mc, LocalPlayer player, CrafterMenu menu, int containerId,
            int target, ItemStack want, int budget) {
        if (player.isCreative()) {
            return fillCreative(mc, player, containerId, target, want, budget);
        }
        int remaining = want.getCount();
        while (remaining > 0 && budget > 0) {
            int source = findSource(menu, want);
            if (source < 0) return budget; // source depleted: recorded intent is best effort
            int have = menu.getSlot(source).getItem().getCount();
            // Left-click picks up the whole source stack onto the cursor.
            click(mc, player, containerId, source, 0, ContainerInput.PICKUP); // pick the whole stack up
            budget--;
            // The whole stack fits, so one left-click on the target drops it all.
            if (have <= remaining) {
                click(mc, player, containerId, target, 0, ContainerInput.PICKUP); // dump the whole stack
                budget--;
                remaining -= have;
                continue;
            }
            // One click is kept for the put-back. With remaining 3 and budget 2, deposit is 1, and
            // the put-back leaves budget 0.
            int deposit = Math.min(remaining, budget - 1); // budget reserves the put-back click
            for (int i = 0; i < deposit; i++) {
                click(mc, player, containerId, target, 1, ContainerInput.PICKUP); // right-click: one each
            }
            budget -= deposit;
            click(mc, player, containerId, source, 0, ContainerInput.PICKUP); // return the remainder
            budget--;
            remaining -= deposit;
            // deposit is 0 only when budget was 1, which the put-back has now spent.
            if (deposit == 0) return budget; // no room for another click
        }
        return budget;
    }

    private static int fillCreative(Minecraft mc, LocalPlayer player, int containerId, int target,
            ItemStack want, int budget) {
        Inventory inv = player.getInventory();
        int hotbar = inv.getSelectedSlot();
        // Copied so the held hotbar stack can be put back after the swap.
        ItemStack original = inv.getItem(hotbar).copy();
        ItemStack stack = want.copy();
        inv.setItem(hotbar, stack);
        // 36 + hotbar is the hotbar slot index in the inventory menu
        mc.gameMode.handleCreativeModeItemAdd(stack, 36 + hotbar);
        // SWAP with the hotbar index as button moves the whole stack in one click, whatever its
        // count.
        click(mc, player, containerId, target, hotbar, ContainerInput.SWAP); // hotbar swap onto the slot
        inv.setItem(hotbar, original);
        mc.gameMode.handleCreativeModeItemAdd(original, 36 + hotbar);
        return budget - 1;
    }

    private static int findSource(CrafterMenu menu, ItemStack want) {
        // Slots 9..44 cover inventory and hotbar. The crafter's own slots 0..8 are never used as a
        // source.
        for (int i = INVENTORY_START; i < INVENTORY_END; i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            // Components must match too, so a stack with different data is never used in place of
            // the recorded one.
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, want)) return i;
        }
        return -1;
    }

    private static void click(Minecraft mc, LocalPlayer player, int containerId, int slot, int button,
            ContainerInput input) {
        mc.gameMode.handleContainerInput(containerId, slot, button, input, player);
    }

    private static boolean isDisabled(int[] disabled, int slot) {
        for (int s : disabled) if (s == slot) return true;
        return false;
    }

    private static boolean stale(int now, Pending pending) {
        int age = now - pending.tick();
        // An age of exactly 60 is still fresh. A negative age, from a tick count that went
        // backwards, is treated as expired.
        return age < 0 || age > WINDOW;
    }

    /** The recorded lock slots as bare indices in {@code 0..8}, ascending, or empty when absent. */
    private static int[] validSlots(CompoundTag nbt) {
        // An absent or wrong-typed tag yields null here.
        int[] slots = nbt.getIntArray("disabled_slots").orElse(null);
        if (slots == null) return NO_SLOTS;
        boolean[] seen = new boolean[9];
        int count = 0;
        for (int slot : slots) {
            // Out-of-range and repeated indices are dropped: [8, 2, 2, 11] gives [2, 8].
            if (slot >= 0 && slot < seen.length && !seen[slot]) {
                seen[slot] = true;
                count++;
            }
        }
        int[] out = new int[count];
        int i = 0;
        for (int slot = 0; slot < seen.length; slot++) if (seen[slot]) out[i++] = slot;
        return out;
    }
}
