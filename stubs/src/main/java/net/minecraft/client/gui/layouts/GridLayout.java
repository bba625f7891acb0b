// Stand-in for Minecraft's GridLayout: a layout of rows and columns (a tab's content area).
package net.minecraft.client.gui.layouts;

/**
 * Empty here, unlike Minecraft's GridLayout, which holds child widgets and arranges them in cells.
 */
public class GridLayout implements Layout {
}
