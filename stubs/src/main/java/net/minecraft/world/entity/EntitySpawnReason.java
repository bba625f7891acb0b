// Stand-in for Minecraft's EntitySpawnReason: why an entity comes into being, only what Buildprint uses.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    LOAD
}
