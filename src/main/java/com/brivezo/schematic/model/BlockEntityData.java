package com.brivezo.schematic.model;

import net.minecraft.nbt.CompoundTag;

/**
 * A schematic-space tile entity (chest contents, sign text, furnace state …) at a block position,
 * with its NBT data.
 */
public record BlockEntityData(int x, int y, int z, CompoundTag nbt) {
}
