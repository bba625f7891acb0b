// Stand-in for Minecraft's Layout: arranges widgets in an area.
package net.minecraft.client.gui.layouts;

public interface Layout {
}
