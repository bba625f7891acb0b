// Stand-in for Minecraft's WorldVersion: the game version's name.
package net.minecraft;

public record WorldVersion(String name) {}
