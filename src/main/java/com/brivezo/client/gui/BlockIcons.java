/*
 * Maps a block or item id string to an item stack for icons and to a name to show. stackFor tries
 * the block registry first and falls back to the item registry, so plain item ids resolve too.
 * displayName uses that stack's name first, then the block's name, then the id's path in title
 * case. Text that is not an id is returned as it stands.
 */
package com.brivezo.client.gui;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * The item that stands for a block id in lists and HUDs (its icon, its count in the inventory) and
 * the name shown for it. Material lists also hold plain item ids (dyes, crafter contents), which
 * resolve to their own item.
 */
public final class BlockIcons {

    private BlockIcons() {}

    /** The item stack for {@code blockId}; never null, {@link ItemStack#EMPTY} when unknown. */
    public static ItemStack stackFor(String blockId) {
        Identifier id = blockId == null ? null : Identifier.tryParse(blockId);
        // Null and malformed ids both end here, since tryParse gives null rather than throwing.
        if (id == null) return ItemStack.EMPTY;
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        // A block places through its item; one without an item (water, air) has no icon.
        Item item = block != null ? block.asItem() : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** The name to show: the item's name, else the block's, else the id's path in words. */
    public static String displayName(String blockId, ItemStack stack) {
        if (!stack.isEmpty()) return stack.getHoverName().getString();
        Identifier id = blockId == null ? null : Identifier.tryParse(blockId);
        // Text that is not an id is shown as given; a null id becomes "null".
        if (id == null) return String.valueOf(blockId);
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block != null) return block.getName().getString();
        // "minecraft:mossy_cobblestone" reads "Mossy Cobblestone".
        StringBuilder out = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            // Skips the empty pieces that doubled or edge underscores leave, so "a__b" reads "A B"
            // with one space.
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }
}
