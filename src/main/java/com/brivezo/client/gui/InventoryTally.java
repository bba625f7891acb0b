package com.brivezo.client.gui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Snapshot of item counts in the local player's inventory, split into
 * <ul>
 *   <li><b>loose</b> — the stacks sitting in the inventory slots, and</li>
 *   <li><b>packed</b> — the contents of carried {@link DataComponents#CONTAINER}
 *       and {@link DataComponents#BUNDLE_CONTENTS} items, one level deep.</li>
 * </ul>
 */
public final class InventoryTally {

    /**
     * Backed by immutable empty maps, so every count on it is 0.
     */
    public static final InventoryTally EMPTY = new InventoryTally(Map.of(), Map.of());

    /** Items sitting loose in the inventory slots. */
    private final Map<Item, Integer> loose;
    /** Items stored inside carried containers and bundles. */
    private final Map<Item, Integer> packed;

    private InventoryTally(Map<Item, Integer> loose, Map<Item, Integer> packed) {
        this.loose = loose;
        this.packed = packed;
    }

    /** Scan the local player's inventory. Returns {@link #EMPTY} when there is no player. */
    public static InventoryTally ofPlayer() {
        Minecraft mc = Minecraft.getInstance();
        // With no local player there is nothing to scan.
        if (mc.player == null) return EMPTY;

        Map<Item, Integer> loose = new HashMap<>();
        Map<Item, Integer> packed = new HashMap<>();
        Inventory bag = mc.player.getInventory();
        // The counts are a snapshot and are never updated afterwards. Call ofPlayer again to get
        // fresh numbers.
        for (int i = 0; i < bag.getContainerSize(); i++) {
            ItemStack s = bag.getItem(i);
            if (s.isEmpty()) continue;
            // The carrier item itself counts as loose; its contents count as packed.
            loose.merge(s.getItem(), s.getCount(), Integer::sum);
            // Only one level is unpacked. A bundle inside a box counts as one packed bundle, and
            // the bundle's contents are not counted.
            addContents(s, packed);
        }
        return new InventoryTally(loose, packed);
    }

    /** One level of contents from a container or bundle component. */
    private static void addContents(ItemStack carrier, Map<Item, Integer> out) {
        // An item carrying both components contributes from both.
        ItemContainerContents box = carrier.get(DataComponents.CONTAINER);
        if (box != null) {
            for (ItemStackTemplate t : box.nonEmptyItems()) {
                // merge sums repeated stacks. Two stacks of 64 stone inside a box give packed 128.
                out.merge(t.item().value(), t.count(), Integer::sum);
            }
        }
        BundleContents bundle = carrier.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            for (ItemStackTemplate t : bundle.items()) {
                out.merge(t.item().value(), t.count(), Integer::sum);
            }
        }
    }

    /** Total owned = loose + packed. */
    public int total(Item item) {
        return loose(item) + packed(item);
    }

    /** Count sitting loose in the inventory slots. */
    public int loose(Item item) {
        return loose.getOrDefault(item, 0);
    }

    /** Count stored inside carried containers and bundles only. */
    public int packed(Item item) {
        return packed.getOrDefault(item, 0);
    }

    /** Total owned for a block id (resolved through {@link BlockIcons}). {@code 0} if unresolvable. */
    public int totalForBlock(String blockId) {
        // An empty stack means the id did not resolve, and that case reports 0 rather than
        // failing.
        ItemStack icon = BlockIcons.stackFor(blockId);
        return icon.isEmpty() ? 0 : total(icon.getItem());
    }

    /** Packed portion for a block id. {@code 0} if unresolvable. */
    public int packedForBlock(String blockId) {
        ItemStack icon = BlockIcons.stackFor(blockId);
        return icon.isEmpty() ? 0 : packed(icon.getItem());
    }
}
