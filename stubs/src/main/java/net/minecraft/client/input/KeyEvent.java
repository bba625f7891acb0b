// Stand-in for Minecraft's KeyEvent: a key with its scancode and the modifier keys held.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
