// Stand-in for Minecraft's EntitySpawnRequest: the reason an entity is made, and a flag Buildprint
// passes as true (the stand-in does not read it).
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean flag) {}
