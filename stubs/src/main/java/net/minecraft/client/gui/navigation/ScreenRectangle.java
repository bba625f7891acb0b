// Stand-in for Minecraft's ScreenRectangle: a GUI rectangle by origin and size.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int x, int y, int width, int height) {
}
