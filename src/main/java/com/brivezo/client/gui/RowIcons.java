/*
 * Draws icons stored as rows of text, filling one 1x1 rectangle for each '#' at its column and row
 * offset from (x, y).
 */
package com.brivezo.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Small pixel icons drawn as rows of characters: each set character is one pixel. */
public final class RowIcons {

    /** An 11 x 11 gear: the settings button's icon. */
    public static final String[] GEAR = {
            "    ###    ",
            " ## ### ## ",
            " ######### ",
            "  ##   ##  ",
            "###     ###",
            "###     ###",
            "###     ###",
            "  ##   ##  ",
            " ######### ",
            " ## ### ## ",
            "    ###    ",
    };

    private RowIcons() {}

    /** Draws {@code icon} with its top-left corner at (x, y), one pixel per '#' in {@code argb}. */
    public static void draw(GuiGraphicsExtractor ctx, String[] icon, int x, int y, int argb) {
        for (int row = 0; row < icon.length; row++) {
            String line = icon[row];
            for (int col = 0; col < line.length(); col++) {
                // Every other character, spaces included, leaves its pixel untouched; rows may
                // differ in length.
                if (line.charAt(col) == '#') ctx.fill(x + col, y + row, x + col + 1, y + row + 1, argb);
            }
        }
    }
}
