package com.brivezo.schematic.model;

import net.minecraft.nbt.CompoundTag;

/**
 * A schematic-space entity (armor stand, item frame, painting …) with position, rotation and NBT data.
 */
public record EntityData(double x, double y, double z, float yaw, float pitch, CompoundTag nbt) {
}
