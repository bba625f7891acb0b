package com.brivezo.client.assist;

import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Tool kinds, matched by item tag or, without a tag, by the fallback item. */
public enum ToolKind {
    AXE(ItemTags.AXES, Items.IRON_AXE),
    SHOVEL(ItemTags.SHOVELS, Items.IRON_SHOVEL),
    HOE(ItemTags.HOES, Items.IRON_HOE),
    /**
     * No tag here, so only the exact flint and steel item matches.
     */
    FLINT_AND_STEEL(null, Items.FLINT_AND_STEEL);

    private final TagKey<Item> tag;
    private final Item fallback;

    ToolKind(TagKey<Item> tag, Item fallback) {
        this.tag = tag;
        this.fallback = fallback;
    }

    public boolean matches(Item item) {
        if (item == null) {
            return false;
        }
        if (tag == null) {
            return item == fallback;
        }
        // Any item in the tag matches, not just the iron fallback; the fallback is used only for
        // defaultTool and tagless kinds.
        return item.builtInRegistryHolder().is(tag);
    }

    /** The default item for this tool kind. */
    public Item defaultTool() {
        return fallback;
    }
}
