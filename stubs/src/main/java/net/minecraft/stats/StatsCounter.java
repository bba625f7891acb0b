// Stand-in for Minecraft's StatsCounter: handed on to a new LocalPlayer; Buildprint reads nothing from it.
package net.minecraft.stats;

public class StatsCounter {
}
