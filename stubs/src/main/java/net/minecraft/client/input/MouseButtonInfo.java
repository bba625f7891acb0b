// Stand-in for Minecraft's MouseButtonInfo: a mouse button with the modifier keys held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
