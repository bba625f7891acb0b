// Stand-in for Minecraft's Enchantment: a registered enchantment (no members are called).
package net.minecraft.world.item.enchantment;

/**
 * Empty here, while Minecraft's enchantment record holds its description, definition and effects.
 */
public final class Enchantment {}
