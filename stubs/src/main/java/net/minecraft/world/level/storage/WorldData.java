// Stand-in for Minecraft's WorldData: only what Buildprint calls.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
