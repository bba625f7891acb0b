package com.brivezo.client.edit;

import com.brivezo.client.gui.GuiSprites;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The editor's tool panel: the Minecraft hotbar, repurposed. Each tool is a
 * slot of a hotbar-style bar at the bottom of the screen, one bar per
 * {@link EditorTool.Group}, and the selected slot marks the active tool. Above
 * each bar sits its group's caption, white for the active group; above those,
 * centred like the hotbar's item name, the active tool's name and its
 * mouse-button hints, each with a small mouse icon. Slots a tool cannot use
 * right now (no region / no blueprint) are greyed.
 */
public final class EditorToolbar {

    private static final Identifier HOTBAR    = Identifier.withDefaultNamespace("hud/hotbar");
    private static final Identifier SELECTION = Identifier.withDefaultNamespace("hud/hotbar_selection");
    private static final int BAR_W = 182, BAR_H = 22;          // the vanilla hotbar sprite
    private static final int SLOT = 20, EDGE = 3;              // slot pitch; right edge frame width
    // The mouse buttons, for the tips.
    private static final Identifier MOUSE_LEFT  = Identifier.fromNamespaceAndPath("buildprint", "editor/mouse_left");
    private static final Identifier MOUSE_RIGHT = Identifier.fromNamespaceAndPath("buildprint", "editor/mouse_right");
    private static final int MOUSE_W = 9, MOUSE_H = 11; // drawn size of a tip glyph

    // Spacing above the hotbar.
    private static final int GROUP_GAP  = 12; // between the two groups' bars
    private static final int HINT_GAP   = 4;  // glyph -> verb
    private static final int HINT_ROW_H = 13; // tip row pitch
    private static final int CAPTION_H  = 11; // caption top -> the hotbar's top edge
    private static final int NAME_H     = 12; // tool name top -> caption top
    private static final int NAME_PAD   = 3;  // extra gap between the tip rows and the name

    private static final int CAPTION_ON  = -1;       // white
    private static final int CAPTION_OFF = 0xFF77778A;
    private static final int NAME_COLOR  = -1;       // white
    private static final int HINT_COLOR  = 0xFFC2C2CE;
    private static final int DISABLED    = 0x99101018; // cover over slots the tool cannot use

    private EditorToolbar() {}

    /** One group's bar width: {@code n} slots plus two pixels of frame. */
    private static int barWidth(int n) {
        // Three slots give 62 px, four give 82.
        return 2 + n * SLOT;
    }

    /** The tip rows the active tool shows: one, or two with the right-click verb. */
    private static int hintRows(EditorTool tool) {
        return tool.rightHint() != null ? 2 : 1;
    }

    /** The y where the active tool's first tip row goes. */
    public static int textTop(int sh) {
        int captionY = sh - BAR_H - CAPTION_H;
        EditorTool active = EditorController.tool();
        if (active == null) return captionY; // defensive: the panel always has a tool
        int nameY = captionY - NAME_H;
        // This must follow the same arithmetic as drawHints. For sh = 240 with one tip row:
        // captionY = 207, nameY = 195, and the result is 195 - 3 - 13 = 179.
        return nameY - NAME_PAD - hintRows(active) * HINT_ROW_H; // first tip row's glyph top
    }

    /** Slots in a group. */
    private static int count(EditorTool.Group g) {
        int n = 0;
        for (EditorTool t : EditorTool.values()) if (t.group() == g) n++;
        return n;
    }

    /**
     * Draw the tool panel centred at the bottom of the screen, the active tip
     * block stacked above it.
     *
     * @return the y the hotbar starts at (callers stack their own bottom panels on top)
     */
    public static int render(GuiGraphicsExtractor ctx, Font font, int sw, int sh) {
        EditorTool active = EditorController.tool();
        EditorTool.Group[] groups = EditorTool.Group.values();

        // Total width: every group's bar plus the gaps between them.
        int totalW = -GROUP_GAP;
        for (EditorTool.Group g : groups) totalW += barWidth(count(g)) + GROUP_GAP;

        int top = sh - BAR_H;
        boolean hasRegion   = !EditorMode.selection().isEmpty();
        boolean hasBlueprint = EditorController.targetBlueprint() != null;

        int x = (sw - totalW) / 2;
        for (EditorTool.Group group : groups) {
            int n = count(group);
            drawBar(ctx, x, top, n); // the group's hotbar frame

            int slot = 0;
            // Slots are filled in declaration order within the group, so a tool's slot index is
            // its position among its own group's tools.
            for (EditorTool tool : EditorTool.values()) {
                if (tool.group() != group) continue;

                if (tool == active) {
                    // The 24x23 selection frame overhangs the slot by one pixel.
                    GuiSprites.blit(ctx, SELECTION, x - 1 + slot * SLOT, top - 1, 24, 23);
                }

                // The 16 px icon is inset 3 px from the slot's left edge and from the bar's top.
                int iconX = x + 3 + slot * SLOT;
                GuiSprites.blit(ctx, tool.sprite(), iconX, top + 3, 16, 16);
                if (!tool.usable(hasRegion, hasBlueprint)) {
                    // The cover spans only the icon's 16x16 area, not the whole slot.
                    ctx.fill(iconX, top + 3, iconX + 16, top + 19, DISABLED);
                }
                slot++;
            }

            // Caption above the group's bar, centred on it, white when active,
            // clamped to stay over its own bar (long translations + small scale
            // must not land on the other group's caption).
            boolean on = active != null && active.group() == group;
            String caption = group.title().getString();
            int capX = x + (barWidth(n) - font.width(caption)) / 2;
            // The caption may spill at most half a gap past either side of its bar. The min is
            // applied last, so a caption wider than bar plus gap ends up shifted left.
            capX = Math.max(capX, x - GROUP_GAP / 2);
            capX = Math.min(capX, x + barWidth(n) + GROUP_GAP / 2 - font.width(caption));
            ctx.text(font, caption, capX, top - CAPTION_H, on ? CAPTION_ON : CAPTION_OFF, true);

            x += barWidth(n) + GROUP_GAP;
        }

        // The returned y is the bar's top, not the top of the captions and hints drawn above it.
        if (active != null) drawHints(ctx, font, sw, top - CAPTION_H, active);
        return top;
    }

    /**
     * One group's bar, cut from the vanilla hotbar sprite: its left part as
     * wide as {@code n} slots need, then the sprite's 3-pixel right edge.
     * {@code n} slots are {@code 2 + n * 20} px wide.
     */
    private static void drawBar(GuiGraphicsExtractor ctx, int x, int y, int n) {
        // bodyW = 20n - 1. For n = 3 that is 59, and adding the 3 px edge gives 62, which equals
        // barWidth(3).
        int bodyW = 1 + n * SLOT - 2; // everything but the 3-wide right edge
        GuiSprites.blitRegion(ctx, HOTBAR, BAR_W, BAR_H, 0, 0, x, y, bodyW, BAR_H);
        // Source column 179 is the last 3 px of the 182 px sprite, its closing right edge.
        GuiSprites.blitRegion(ctx, HOTBAR, BAR_W, BAR_H, 179, 0, x + bodyW, y, EDGE, BAR_H);
    }

    /**
     * The active tool's name and its tip rows: {@code captionY} is the group
     * caption's top; the name sits {@code NAME_H} above it, white and centred
     * like the item name it takes the place of, and the rows above the name.
     * Each tip row is its mouse-button glyph followed by the verb; the block is
     * centred by the longer of the two lines so the rows stay aligned.
     */
    private static void drawHints(GuiGraphicsExtractor ctx, Font font, int sw, int captionY, EditorTool tool) {
        String name  = tool.displayName().getString();
        String left  = tool.leftHint().getString();
        Component rightHint = tool.rightHint();
        String right = rightHint != null ? rightHint.getString() : null;

        // This must equal the MOUSE_W + HINT_GAP offset in drawHintRow, or the block's width and
        // centring drift from what is drawn.
        int textX = MOUSE_W + HINT_GAP;                          // the verbs' indent after their glyphs
        int blockW = textX + font.width(left);
        if (right != null) blockW = Math.max(blockW, textX + font.width(right));
        // The block is centred as a whole, so both glyphs share one left edge instead of each row
        // being centred on its own.
        int x = (sw - blockW) / 2;

        int rows = hintRows(tool);
        int nameY = captionY - NAME_H;                           // tool name, centred like the item name
        int y = nameY - NAME_PAD - rows * HINT_ROW_H;            // first tip row, clearance included
        drawHintRow(ctx, font, MOUSE_LEFT, x, y, left);
        if (right != null) {
            drawHintRow(ctx, font, MOUSE_RIGHT, x, y + HINT_ROW_H, right);
        }
        ctx.centeredText(font, name, sw / 2, nameY, NAME_COLOR);
    }

    /** One tip row: the mouse-button glyph, its verb to the right, on a shadow. */
    private static void drawHintRow(GuiGraphicsExtractor ctx, Font font, Identifier glyph, int x, int y, String text) {
        GuiSprites.blit(ctx, glyph, x, y, MOUSE_W, MOUSE_H);
        // The verb is drawn 2 px lower than the glyph top, so it sits vertically within the 11 px
        // icon.
        ctx.text(font, text, x + MOUSE_W + HINT_GAP, y + 2, HINT_COLOR, true);
    }
}
