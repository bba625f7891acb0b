// Stand-in for Minecraft's ItemStackTemplate: an item and a count, as stored inside other items.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public record ItemStackTemplate(Holder<Item> item, int count) {}
