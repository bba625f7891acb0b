// Stand-in for Minecraft's ItemContainerContents: the stacks stored in a container item.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

public record ItemContainerContents(List<ItemStackTemplate> items) {
    public Iterable<ItemStackTemplate> nonEmptyItems() {
        return items.stream().filter(t -> t.count() > 0 && t.item().value() != Items.AIR).toList();
    }
}
