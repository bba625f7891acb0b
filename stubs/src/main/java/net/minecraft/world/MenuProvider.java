// Stand-in for Minecraft's MenuProvider: something that opens a menu when used (no members are called).
package net.minecraft.world;

public interface MenuProvider {}
