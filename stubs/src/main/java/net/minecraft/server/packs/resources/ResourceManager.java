// Stand-in for Minecraft's ResourceManager: the loaded resource packs (nothing of it is called).
package net.minecraft.server.packs.resources;

public interface ResourceManager {}
