// Stand-in for Minecraft's CommandBuildContext: handed to command registration; Buildprint reads nothing from it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
