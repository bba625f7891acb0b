package com.brivezo.client.gui;

import com.brivezo.sync.SyncManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * Shared chrome for the Multiplayer-Sync panels: a small centred dialog with
 * a bevelled panel and helpers for headings, centred and word-wrapped text,
 * trimmed labels and a large recessed value read-out.
 */
abstract class SyncPanelScreen extends Screen {

    // —— Look ——————————————————————————————————————————————————————————————————
    protected static final int COLOR_HEAD   = 0xFFCBD0D6; // pale grey section titles
    protected static final int COLOR_LABEL  = 0xFF8A9199; // mid grey
    protected static final int COLOR_VALUE  = 0xFFE6E8EA; // soft white
    protected static final int COLOR_DIM    = 0xFF6E767E; // cool grey hints
    protected static final int COLOR_WARN   = 0xFFD9A066; // soft amber warning
    protected static final int COLOR_ERROR  = 0xFFFF8080; // soft red (wrong/bad)

    protected static final int PANEL_BG = 0xEE151517;     // near-opaque charcoal
    protected static final int SCRIM = 0xAA000000;         // under-modal backdrop dim
    protected static final int INSET_BG = 0x33FFFFFF;      // faint recessed fill

    protected final Screen parent;

    protected SyncPanelScreen(final Component title, final Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** A near-opaque charcoal panel with a bevelled frame. */
    protected void panel(final GuiGraphicsExtractor ctx, final int x, final int y, final int w, final int h) {
        // The fill covers the whole rectangle and the frame is drawn over its edges, so the frame
        // must come second.
        ctx.fill(x, y, x + w, y + h, PANEL_BG);
        drawFrame(ctx, x, y, w, h);
    }

    /** The bevelled frame around a panel (also used for sub-boxes). */
    protected void drawFrame(final GuiGraphicsExtractor ctx, final int x, final int y, final int w, final int h) {
        final int dark = 0xFF202327;   // outer edge
        final int light = 0xFF565C66;  // inner highlight
        // A one-pixel dark ring, then a one-pixel light ring inset by one. Boxes narrower or
        // shorter than 4 px make the light strips overlap.
        ctx.fill(x, y, x + w, y + 1, dark);
        ctx.fill(x, y + h - 1, x + w, y + h, dark);
        ctx.fill(x, y, x + 1, y + h, dark);
        ctx.fill(x + w - 1, y, x + w, y + h, dark);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, light);
        ctx.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, light);
        ctx.fill(x + 1, y + 1, x + 2, y + h - 1, light);
        ctx.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, light);
    }

    /** Draws a heading plus a soft rule under it; returns the next row y. */
    protected int heading(final GuiGraphicsExtractor ctx, final String text, final int x, final int y, final int w) {
        ctx.text(this.font, text, x, y, COLOR_HEAD);
        // With lineHeight 9 and text at y, the 1-px rule sits at y+11 and the next row starts at
        // y+16, four pixels below the rule.
        ctx.fill(x, y + this.font.lineHeight + 2, x + w, y + this.font.lineHeight + 3, INSET_BG);
        return y + this.font.lineHeight + 7;
    }

    /** Draws {@code text} horizontally centred on {@code cx}; returns the next row y. */
    protected int centered(final GuiGraphicsExtractor ctx, final String text, final int cx, final int y, final int color) {
        // Integer halving puts odd-width text half a pixel left of true centre.
        ctx.text(this.font, text, cx - this.font.width(text) / 2, y, color);
        return y + this.font.lineHeight + 1;
    }

    /**
     * Word-wraps {@code text} to {@code maxWidth}, drawing it when {@code ctx}
     * is non-null, and returning the next free y. Pass {@code null} to measure.
     */
    protected int wrap(final GuiGraphicsExtractor ctx, final String text, final int x, int y,
                       final int maxWidth, final int color) {
        for (final FormattedCharSequence line : this.font.split(Component.literal(text), maxWidth)) {
            if (ctx != null) {
                ctx.text(this.font, line, x, y, color);
            }
            y += this.font.lineHeight + 1;
        }
        return y;
    }

    /** {@code s} trimmed (with a trailing ellipsis) so it renders within {@code maxWidth}. */
    protected String trim(String s, final int maxWidth) {
        if (this.font.width(s) <= maxWidth) {
            return s;
        }
        // Drops one character at a time until the text plus the ellipsis fits. It never goes below
        // one character, so a very small maxWidth can still return a string wider than it.
        while (s.length() > 1 && this.font.width(s + "…") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    /**
     * Resolves the translation to a plain string at once, with args formatted in, for callers that
     * need a String rather than a Component.
     */
    protected static String tr(final String key, final Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Draws a labelled value as a recessed box with a small dim label above and
     * the value centred and scaled up below. Returns the y just past the box.
     * Pass {@code null} to measure.
     */
    protected int bigValue(final GuiGraphicsExtractor ctx, final String label, final String value,
                            final int x, final int y, final int w) {
        final float scale = 2f;
        final int labelH = this.font.lineHeight;
        final int valueH = Math.round(this.font.lineHeight * scale);
        // With lineHeight 9: valueH 18, h = 6+9+4+18+7 = 44. SyncShareScreen repeats this formula
        // to reserve the code box, so change both together.
        final int h = 6 + labelH + 4 + valueH + 7;
        if (ctx != null) {
            ctx.fill(x, y, x + w, y + h, INSET_BG);
            drawFrame(ctx, x, y, w, h);
            ctx.text(this.font, label, x + (w / 2) - this.font.width(label) / 2, y + 6, COLOR_LABEL);
            final Component big = Component.literal(value).withStyle(ChatFormatting.BOLD);
            // Width is measured unscaled, so it is multiplied by the same scale to centre the
            // enlarged text.
            final int bigW = Math.round(this.font.width(big) * scale);
            final Matrix3x2fStack pose = ctx.pose();
            pose.pushMatrix();
            // Translating before scaling keeps the offset in screen pixels, so only the glyphs are
            // doubled.
            pose.translate(x + (w - bigW) / 2f, y + 6f + labelH + 4);
            pose.scale(scale, scale);
            ctx.text(this.font, big.getVisualOrderText(), 0, 0, 0xFFFFFFFF);
            // Popping restores the pose so later draws are not scaled.
            pose.popMatrix();
        }
        return y + h;
    }

    protected Font font() {
        return this.font;
    }

    @Override
    public boolean isPauseScreen() {
        return false; // never pause singleplayer
    }

    @Override
    public void removed() {
        super.removed();
        // Hand the change listener back to the parent library screen, if that is where we return.
        final var p = parent instanceof BuildprintScreen bs ? (Runnable) bs::refresh
                                                            : (Runnable) null;
        SyncManager.setChangeListener(p);
    }

    @Override
    public void onClose() {
        // Returns to the parent rather than closing the GUI; a null parent closes it.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }
}
