package com.brivezo.client.render;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.assist.BuildAssist;
import com.brivezo.client.assist.Printer;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.MaterialList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * The status overlay, drawn in one continuous dark frame in the top-left corner. It opens with a
 * headline row — the schematic title plus the completion % right-aligned on the same line — over a
 * thin progress bar tinted green once complete. Beneath it, summary chips (and the active Assist /
 * Printer modes) wrap onto extra lines as needed. Under the chips, the held block shows an icon plus
 * its placed/left tally. Below that sit quiet "label  value" rows for the layer range and the show
 * filter, each with its bound key on the right. Finally the looked-at block's readout from
 * {@link LookAtInfoHud} is painted inside this panel as one more section under a hairline rule.
 */
public final class BuildStatusHud {

    /** Frame surface. */
    private static final int FRAME_BG = 0xF0100010;
    /** Frame edge colors; the side edges fade from top to bottom. */
    private static final int FRAME_TOP = 0x505000FF;
    private static final int FRAME_BOTTOM = 0x5028007F;
    /** Default text. */
    private static final int WHITE = 0xFFFFFFFF;
    /** Secondary captions. */
    private static final int GRAY = 0xFFA0A0A0;
    /** Dimmed annotations ("not in build"). */
    private static final int DARK = 0xFF707070;
    /** Key caps in the info rows (gold). */
    private static final int KEY = 0xFFFFF6C8;
    /** Progress / placed / done accent (green). */
    private static final int GREEN = 0xFF7FE08A;
    /** Wrong-state / items-left accent (amber). */
    private static final int AMBER = 0xFFE6C07F;
    /** Blocks left, layer rows and progress (blue). */
    private static final int BLUE = 0xFF7FB2E0;
    /** Wrong blocks (red). */
    private static final int RED = 0xFFE07070;
    /** Extra blocks (purple). */
    private static final int PURPLE = 0xFFC79BE6;
    /** Progress bar track behind the fill. */
    private static final int TRACK = 0xFF2A2A38;

    private static final int PAD = 5;
    /** Spacing between text rows. */
    private static final int ROW = 11;
    /** Gap between the frame and the screen corner. */
    private static final int MARGIN = 1;
    /** Minimum frame width. */
    private static final int MIN_W = 104;

    private static final int BOTTOM_PAD = 5;
    private static final int BAR_H = 3;
    private static final int BAR_GAP = 4;
    /** Space from a hairline rule down to the content below it. */
    private static final int DIV_H = 4;
    /** Left inset of the looked-at readout, leaving room for its accent bar. */
    private static final int VERDICT_INSET = 6;
    /** Maximum title width before it is truncated. */
    private static final int TITLE_MAX = 150;
    /** Height of the held-item line. */
    private static final int HELD_H = 15;

    /** Horizontal space of a summary chip's dot, and the gap laid out between chips. */
    private static final int CHIP_DOT = 5;
    private static final int CHIP_GAP = 9;

    /** One info row: a dim label, a status-colored value and an optional right-aligned key cap. */
    private record Row(String label, String value, int valueColor, String key) {
    }
    private BuildStatusHud() {
    }

    public static void render(GuiGraphicsExtractor ctx) {
        // Each early return skips the whole panel, and this method always runs before drawPanel.
        if (OverlayMute.muted()) return;
        // Hidden while the layer editor is open.
        if (EditorMode.isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        // heldFor later dereferences mc.player, so this check has to stay ahead of it.
        if (mc.player == null || mc.level == null) return;

        LoadedSchematic l = ViewSettings.containing();
        if (l == null) return;

        boolean assist = BuildAssist.enabled();
        boolean printer = Printer.enabled();

        Font font = mc.font;

        // A sliced view summarizes only the visible layers, an unsliced view the whole displayed set.
        MaterialList tally = l.sliceEnabled() ? DiffCache.viewMaterials(l) : DiffCache.displayMaterials(l);

        // Layer range row: only while sliced. Shows the 1-based from–thru layers and the extent.
        int shown = 0;
        List<Row> rows = new ArrayList<>();
        if (l.sliceEnabled()) {
            // The slice bounds are 0-based and shown 1-based. For example, lo=0 and hi=2 give "1–3
            // / 12 (3)" when the extent is 12.
            int lo = l.visibleSliceLo() + 1, hi = l.visibleSliceHi() + 1;
            // shown stays 0 when the view is unsliced. summary and the % caption read 0 as "whole
            // build".
            shown = hi - lo + 1;
            String range = hi > lo ? lo + "–" + hi : Integer.toString(lo);
            String val = range + " / " + l.sliceExtent() + (shown > 1 ? " (" + shown + ")" : "");
            rows.add(new Row(shown > 1 ? "Layers" : "Layer", val, BLUE,
                    keyPair(BuildprintClient.sliceDownKey(), BuildprintClient.sliceUpKey())));
        }
        // Show-mode row: only when it isn't the default "unbuilt" filter.
        if (l.showFilter() != ShowFilter.TODO) {
            rows.add(new Row("Show", showLabel(l.showFilter()), showColor(l.showFilter()),
                    key(BuildprintClient.showFilterKey())));
        }

        // Summary chips, then the active assist modes as chips of their own.
        List<Stat> stats = summary(tally, shown);
        List<Stat> modes = new ArrayList<>();
        if (assist) modes.add(new Stat(GREEN, "Assist"));
        if (printer) modes.add(new Stat(AMBER, "Printer"));

        String title = SchematicLibrary.displayName(l.displayName());
        Held held = heldFor(mc, tally);
        LookAtInfoHud.Readout verdict = LookAtInfoHud.probe();
        // Tell LookAtInfoHud its readout is drawn inside this panel.
        if (verdict != null) {
            // The flag is set only when there is a readout to paint inside this panel.
            LookAtInfoHud.drawnInPanel = true;
        }
        drawPanel(ctx, font, title, tally, held, rows, stats, modes, verdict, shown);
    }

    /** One summary chip: a colored dot plus its text. */
    private record Stat(int color, String text) {
    }

    /**
     * How the build stands: one chip per non-zero count ("N left", "N wrong", "N wrong state",
     * "N extra"), or a single done / empty chip when nothing is outstanding.
     */
    private static List<Stat> summary(MaterialList tally, int shownLayers) {
        // The required total only decides between the done chip and the empty chip below.
        long req = tally.requiredTotal();
        long missing = tally.missing();
        long wrongBlock = tally.wrongBlock();
        long wrongState = tally.wrongState();
        long extra = tally.extra();

        List<Stat> stats = new ArrayList<>();
        if (missing > 0) stats.add(new Stat(BLUE, String.format(Locale.ROOT, "%,d left", missing)));
        if (wrongBlock > 0) stats.add(new Stat(RED, String.format(Locale.ROOT, "%,d wrong", wrongBlock)));
        if (wrongState > 0) stats.add(new Stat(AMBER, String.format(Locale.ROOT, "%,d wrong state", wrongState)));
        if (extra > 0) stats.add(new Stat(PURPLE, String.format(Locale.ROOT, "%,d extra", extra)));
        if (stats.isEmpty()) {
            String noun = shownLayers > 1 ? "Layers" : "Layer";
            String done = shownLayers > 0 ? "\u2713 " + noun + " done" : "\u2713 Complete";
            String none = shownLayers > 0 ? "Empty " + noun.toLowerCase(Locale.ROOT) : "Empty build";
            // With nothing outstanding, req > 0 gives a green done chip and req == 0 gives a gray
            // empty chip. Unsliced, that reads "✓ Complete" or "Empty build".
            stats.add(new Stat(req > 0 ? GREEN : GRAY, req > 0 ? done : none));
        }
        return stats;
    }

    /** Width of one chip (dot plus text), without the gap after it. */
    private static int chipWidth(Font font, Stat s) {
        return CHIP_DOT + font.width(s.text());
    }

    /** Greedily wraps stats into lines no wider than {@code maxW}, so chips flow onto extra lines
     * rather than running off the panel. A chip wider than {@code maxW} still gets its own line
     * (nothing is dropped). */
    private static List<List<Stat>> wrapChips(Font font, List<Stat> stats, int maxW) {
        List<List<Stat>> lines = new ArrayList<>();
        List<Stat> cur = new ArrayList<>();
        int curW = 0;
        for (Stat s : stats) {
            int cw = chipWidth(font, s);
            // A gap is only added in front of a chip that follows another chip on the same line.
            int add = (cur.isEmpty() ? 0 : CHIP_GAP) + cw;
            // The first chip on a line is always placed, even when it alone is wider than maxW.
            if (!cur.isEmpty() && curW + add > maxW) {
                lines.add(cur);
                cur = new ArrayList<>();
                curW = 0;
                // A new line starts with no leading gap.
                add = cw;
            }
            cur.add(s);
            curW += add;
        }
        if (!cur.isEmpty()) lines.add(cur);
        return lines;
    }

    /** Pixel width of the widest chip line. */
    private static int chipsWidth(Font font, List<List<Stat>> lines) {
        int w = 0;
        for (List<Stat> line : lines) {
            int lw = 0;
            // This follows the same gap rule as wrapChips, so the measured width matches what
            // wrapChips laid out.
            for (int i = 0; i < line.size(); i++) lw += (i > 0 ? CHIP_GAP : 0) + chipWidth(font, line.get(i));
            w = Math.max(w, lw);
        }
        return w;
    }

    /** Draws one wrapped line of chips left to right at {@code (x, y)}: each is a small square dot in
     * its color, then its text, stepped {@link #CHIP_GAP} apart. */
    private static void drawChipLine(GuiGraphicsExtractor ctx, Font font, List<Stat> line, int x, int y) {
        int sx = x;
        for (Stat s : line) {
            // The dot is 3×3 pixels (CHIP_DOT − 2 wide, rows y+2 to y+5), which leaves 2 pixels
            // before the text.
            ctx.fill(sx, y + 2, sx + CHIP_DOT - 2, y + CHIP_DOT, s.color());
            sx += CHIP_DOT;
            ctx.text(font, s.text(), sx, y, s.color(), true);
            // The gap after the last chip on a line is never measured, and nothing is drawn there.
            sx += font.width(s.text()) + CHIP_GAP;
        }
    }

    /** The held item: a live stack (icon + name) and its per-block tally. */
    private record Held(ItemStack stack, String name, int owed, int required) {
    }

    /** Returns the block item in the main hand with its per-block tally, or {@code null} if it isn't a block item. */
    private static Held heldFor(Minecraft mc, MaterialList tally) {
        ItemStack stack = mc.player.getMainHandItem();
        if (stack.getItem() instanceof BlockItem bi) {
            // The block's registry id string is the key for both owedFor and requiredFor.
            String id = BuiltInRegistries.BLOCK.getKey(bi.getBlock()).toString();
            return new Held(stack, stack.getHoverName().getString(), tally.owedFor(id), tally.requiredFor(id));
        }
        return null;
    }

    private static void drawPanel(GuiGraphicsExtractor ctx, Font font, String title, MaterialList tally, Held held,
                                  List<Row> rows, List<Stat> stats, List<Stat> modes,
                                  LookAtInfoHud.Readout verdict, int shownLayers) {
        // Column widths are measured off the widest label, value and key cap.
        int labelW = 0, valueW = 0, keyW = 0;
        for (Row r : rows) {
            labelW = Math.max(labelW, font.width(r.label()));
            valueW = Math.max(valueW, font.width(r.value()));
            if (r.key() != null) keyW = Math.max(keyW, font.width(r.key()));
        }

        int gap = 6;
        // The extra gap is added only when at least one row has a bound key.
        int keyGap = keyW > 0 ? 8 : 0;
        int rowsW = rows.isEmpty() ? 0 : labelW + gap + valueW + keyGap + keyW;

        // Header: the title on the left, the completion % (with an optional layer caption) on the right.
        long req = tally.requiredTotal();
        long placed = tally.placedTotal();
        // Complete needs a non-zero requirement. placed may be greater than req, so "complete"
        // means placed >= req.
        boolean complete = req > 0 && placed >= req;
        // For example, 37 placed of 50 gives 74%. With nothing required, the header shows 100%.
        int pct = req > 0 ? (int) Math.round(100.0 * placed / req) : 100;

        String pctText = pct + "%";
        // The caption names the scope the % measures when sliced.
        String pctTag = shownLayers == 0 ? "" : shownLayers > 1 ? "layers " : "layer ";
        int pctW = font.width(pctTag) + font.width(pctText);

        title = trim(font, title, TITLE_MAX);

        // Content width: the widest of the minimum, the header, the info rows and the readout.
        int headW = font.width(title) + PAD * 2 + pctW;
        // The readout is painted with an extra left inset, so its width includes that inset.
        int verdictIndent = verdict != null ? VERDICT_INSET : 0;
        int verdictW = verdict != null ? verdictIndent + LookAtInfoHud.contentWidth(font, verdict) : 0;
        int base = Math.max(MIN_W, Math.max(headW, Math.max(rowsW, verdictW)));
        // Wrap the chips to that width so they flow onto extra lines instead of running off the panel.
        List<List<Stat>> chipLines = wrapChips(font, stats, base);
        if(!modes.isEmpty()) {
            // Modes are wrapped separately, so they always start on a new line after the summary
            // chips.
            chipLines.addAll(wrapChips(font, modes, base));
        }
        int contentW = Math.max(base, chipsWidth(font, chipLines));

        int w = contentW + PAD * 2;
        int heldH = held != null ? HELD_H : 0;
        int togglesH = rows.isEmpty() ? 0 : DIV_H + rows.size() * ROW;
        int verdictH = verdict != null ? DIV_H + LookAtInfoHud.contentHeight(font, verdict) : 0;
        // This must add up the same sections, in the same order, as the drawing code below. With
        // one chip line and no held item, rows or readout: 5+11+3+4+11+5 = 39.
        int h = PAD + ROW + BAR_H + BAR_GAP + chipLines.size() * ROW + heldH + togglesH + verdictH + BOTTOM_PAD;

        int x = MARGIN;
        int y = MARGIN;

        frame(ctx, x, y, w, h);

        int tx = x + PAD;
        int rightX = x + w - PAD;
        int cy = y + PAD;

        // headline row: title left, scope then completion % right
        ctx.text(font, title, tx, cy, WHITE, true);

        if (!pctTag.isEmpty())
            ctx.text(font, pctTag, rightX - pctW, cy, BLUE, true);
        ctx.text(font, pctText, rightX - font.width(pctText), cy, complete ? GREEN : WHITE, true);
        cy += ROW;

        // progress bar stretches the full content width; goes green when complete
        double frac = req > 0 ? (double) placed / req : 1.0;
        // The fraction is clamped so overshoot can't draw past the track. For example, 0.74 of 104
        // gives 77 pixels.
        int fill = (int) Math.round(contentW * Math.max(0.0, Math.min(1.0, frac)));
        ctx.fill(tx, cy, tx + contentW, cy + BAR_H, TRACK);
        if (fill > 0) ctx.fill(tx, cy, tx + fill, cy + BAR_H, complete ? GREEN : BLUE);
        cy += BAR_H + BAR_GAP;

        // summary chips — wrapped lines, each a color dot plus its text
        for (List<Stat> line : chipLines) {
            drawChipLine(ctx, font, line, tx, cy);
            cy += ROW;
        }

        // held item: icon, truncated name, per-item tally
        if (held != null) {
            // The icon is drawn 3 pixels above the text row to center it. HELD_H (15) is taller
            // than ROW to make room for it.
            ctx.item(held.stack(), tx, cy - 3);
            // This leaves room for the icon and its gap on the left (text starts at tx + 20) and
            // for the tally on the right.
            String name = trim(font, held.name(), contentW - 22 - 44);
            ctx.text(font, name, tx + 20, cy, WHITE, true);
            String right;
            int col;
            // required is checked first, so a block not in the build always reads "not in build"
            // whatever owed says.
            if (held.required() == 0) {
                right = "not in build";
                col = DARK;
            } else if (held.owed() == 0) {
                right = "✓ placed";
                col = GREEN;
            } else {
                right = held.owed() + " left";
                col = AMBER;
            }
            ctx.text(font, right, rightX - font.width(right), cy, col, true);
            cy += HELD_H;
        }

        // a single quiet block of "label  value" rows under a hairline rule
        if (!rows.isEmpty()) {
            ctx.fill(tx, cy, rightX, cy + 1, 0x30FFFFFF);
            cy += DIV_H;
            // Every value starts at the same x, measured past the widest label.
            int valueX = tx + labelW + gap;
            for (Row r : rows) {
                ctx.text(font, r.label(), tx, cy, GRAY, true);
                ctx.text(font, r.value(), valueX, cy, r.valueColor(), true);
                if (r.key() != null) ctx.text(font, r.key(), rightX - font.width(r.key()), cy, KEY, true);
                cy += ROW;
            }
        }

        // the looked-at block's readout, joined into the same panel under its own hairline rule
        if (verdict != null) {
            ctx.fill(tx, cy, rightX, cy + 1, 0x30FFFFFF);
            cy += DIV_H;
            // accent bar along the left edge of the section
            int secH = LookAtInfoHud.contentHeight(font, verdict);
            ctx.fill(tx, cy, tx + 2, cy + secH, verdict.accent());
            LookAtInfoHud.paintContent(ctx, font, verdict, tx + verdictIndent, cy);
        }
    }

    /** Truncates with an ellipsis so a name can't overflow the panel. */
    private static String trim(Font font, String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        while (s.length() > 1 && font.width(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    /** The binding's current key name, or {@code null} when the binding is missing or unbound. */
    private static String key(KeyMapping k) {
        if (k == null) return null;
        // An unbound key gives null, so its row draws no key cap.
        return k.isUnbound() ? null : k.getTranslatedKeyMessage().getString();
    }

    /**
     * Two bindings' key names joined with " / " (step down / step up). If only one is bound, that
     * one alone; if neither is, {@code null}.
     */
    private static String keyPair(KeyMapping down, KeyMapping up) {
        String d = key(down);
        String u = key(up);
        // When both bindings are unbound this returns null, and the layer row shows no key.
        if (d == null) return u;
        if (u == null) return d;
        return d + " / " + u;
    }

    private static String showLabel(ShowFilter f) {
        // There is no default branch, so adding a ShowFilter constant won't compile until it is
        // handled here and in showColor.
        return switch (f) {
            case TODO -> "Unbuilt";
            case MISTAKES -> "Wrong state";
            case EXTRA -> "Extra";
        };
    }

    private static int showColor(ShowFilter f) {
        return switch (f) {
            case TODO -> GRAY;
            case MISTAKES -> RED;
            case EXTRA -> PURPLE;
        };
    }

    private static void frame(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        ctx.fill(x, y, x + w, y + h, FRAME_BG);
        // The side edges stop 1 pixel short at both ends, so the corners are painted by the top
        // and bottom lines.
        ctx.fillGradient(x, y + 1, x + 1, y + h - 1, FRAME_TOP, FRAME_BOTTOM);
        ctx.fillGradient(x + w - 1, y + 1, x + w, y + h - 1, FRAME_TOP, FRAME_BOTTOM);
        ctx.fill(x, y, x + w, y + 1, FRAME_TOP);
        ctx.fill(x, y + h - 1, x + w, y + h, FRAME_BOTTOM);
    }
}
