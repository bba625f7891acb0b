package com.brivezo.client.edit;

import com.brivezo.client.gui.GuiSprites;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The editor's on-screen panels, drawn over the world:
 *
 * <ul>
 *   <li><b>crosshair</b> – the vanilla crosshair,</li>
 *   <li><b>top banner</b> – a thin "Editor mode" label,</li>
 *   <li><b>top right</b> – the schematic regions or the loaded blueprints,
 *       depending on the active tool's group,</li>
 *   <li><b>bottom left</b> – a compact keys reference, shown on request,</li>
 *   <li><b>bottom centre</b> – the tool panel ({@link EditorToolbar}).</li>
 * </ul>
 */
public final class EditorPanel {

    // Translucent dark frame with a light top edge and darker bottom edge.
    private static final int FRAME_BG     = 0xF0100010;
    private static final int FRAME_TOP    = 0x505000FF;
    private static final int FRAME_BOTTOM = 0x5028007F;
    private static final int WHITE   = 0xFFFFFFFF;
    // Secondary text (region/blueprint rows) — grey, so white reads as "active".
    private static final int GRAY    = 0xFFA0A0A0;
    private static final int DARK    = 0xFF707070;
    private static final int KEY     = 0xFFFFF6C8; // keycap labels
    private static final int ROW     = 12;         // row pitch
    // Keycaps: a body with a lighter top rim and a darker bottom edge.
    private static final int CAP_BODY = 0xFF3A3A48;
    private static final int CAP_HI   = 0xFF54545F;
    private static final int CAP_LO   = 0xFF1C1C26;

    private EditorPanel() {}

    /** Draw every visible part of the editor UI. Does nothing outside the editor. */
    public static void render(GuiGraphicsExtractor ctx) {
        // Returns before reading the window or any state, so nothing is drawn outside the editor.
        if (!EditorMode.isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        // The bands are drawn after the crosshair and before the panels, so the banner and lists
        // sit on top of the darkened strip.
        drawCrosshair(ctx, sw, sh);
        drawVignette(ctx, sw, sh);
        drawModeBanner(ctx, font, sw);

        // The top-right tab follows the active tool's group: the Editor tools
        // act on the schematic's regions, the Placement tools on the loaded
        // blueprints you are moving around.
        if (EditorController.tool().group() == EditorTool.Group.PLACE) {
            drawBlueprints(ctx, font, sw);
        } else {
            drawRegions(ctx, font, sw, EditorMode.selection());
        }

        // The tool panel sits where the hotbar normally would (bottom centre), the
        // keys reference in the bottom-left corner.
        drawControls(ctx, font, sw, sh);
    }

    /** Vanilla crosshair, centred. */
    private static void drawCrosshair(GuiGraphicsExtractor ctx, int sw, int sh) {
        GuiSprites.crosshair(ctx, Identifier.withDefaultNamespace("hud/crosshair"),
                (sw - 15) / 2, (sh - 15) / 2, 15, 15);
    }

    /**
     * Dark bands blended to clear, top and bottom: the crosshair and the
     * panels keep their contrast over a bright sky or snow without dimming the
     * middle of the scene.
     */
    private static void drawVignette(GuiGraphicsExtractor ctx, int sw, int sh) {
        // The band is an eighth of the screen height, but never under 24 px: a height of 240 gives
        // 30, a height of 120 gives 24.
        int band = Math.max(24, sh / 8);
        int dark  = 0x66000000; // ~40 % black
        int clear = 0x00000000;
        ctx.fillGradient(0, 0, sw, band, dark, clear);
        ctx.fillGradient(0, sh - band, sw, sh, clear, dark);
    }

    /** "Editor mode" label, centred along the top edge. */
    private static void drawModeBanner(GuiGraphicsExtractor ctx, Font font, int sw) {
        String label = "Editor mode";
        int tw = font.width(label);
        int w = tw + 16;
        int x = (sw - w) / 2;
        int y = 6;
        int h = 15;
        frame(ctx, x, y, w, h);
        ctx.text(font, label, x + 8, y + 4, KEY, true);
    }

    // ---- top right: the region tab ----

    /** Regions tab header + one row (swatch, "Region N", size) per region. */
    private static void drawRegions(GuiGraphicsExtractor ctx, Font font, int sw, SelectionSet set) {
        int w = 116;
        // At least one row, so an empty set still leaves room for the "none yet" line. Three
        // regions give h = 17 + 36 + 4 = 57.
        int rows = Math.max(set.size(), 1);
        int h = 17 + rows * ROW + 4;
        int x = sw - w - 6;
        int y = 6;

        frame(ctx, x, y, w, h);
        ctx.text(font, "Regions", x + 6, y + 6, WHITE);
        String keys = "[  ]";
        // Right-aligned in the header, matching the keycap that switches regions or blueprints in
        // the keys reference.
        ctx.text(font, keys, x + w - 6 - font.width(keys), y + 6, KEY);

        // The first row starts 19 px below the frame top, under the header.
        int ry = y + 19;
        if (set.isEmpty()) {
            ctx.text(font, "none yet", x + 6, ry, DARK);
            return;
        }

        for (int i = 0; i < set.size(); i++) {
            boolean active = i == set.activeIndex();

            // Setting the top byte makes the swatch fully opaque, whatever alpha bits the region
            // colour carries.
            ctx.fill(x + 5, ry, x + 9, ry + 8, 0xFF000000 | RegionColors.forIndex(i));

            RegionSelection r = set.regions().get(i);
            // Rows are numbered from 1 on screen, while the list index starts at 0.
            ctx.text(font, (active ? "▶ " : "") + "Region " + (i + 1),
                    x + 13, ry, active ? WHITE : GRAY);

            // Right-aligned size: "7×5×9".
            String dim = r.sizeX() + "×" + r.sizeY() + "×" + r.sizeZ();
            ctx.text(font, dim, x + w - 6 - font.width(dim), ry, DARK);

            ry += ROW;
        }
    }

    // ---- top right: the blueprint tab ----

    /**
     * Header + one row per loaded blueprint: an active marker, the name
     * (truncated), and a "hidden" tag for blueprints that are not visible.
     */
    private static void drawBlueprints(GuiGraphicsExtractor ctx, Font font, int sw) {
        List<LoadedSchematic> all = SchematicManager.snapshot();
        LoadedSchematic target = EditorController.targetBlueprint();

        int w = 128;
        int rows = Math.max(all.size(), 1);
        int h = 17 + rows * ROW + 4;
        int x = sw - w - 6;
        int y = 6;

        frame(ctx, x, y, w, h);
        ctx.text(font, "Blueprints", x + 6, y + 6, WHITE);
        String keys = "[  ]";
        ctx.text(font, keys, x + w - 6 - font.width(keys), y + 6, KEY);

        int ry = y + 19;
        if (all.isEmpty()) {
            ctx.text(font, "none loaded", x + 6, ry, DARK);
            return;
        }
        for (LoadedSchematic l : all) {
            // With no target blueprint, no row is marked active.
            boolean active = target != null && target.id() == l.id();
            // The name may use 128 - 26 = 102 px, leaving room for the marker and the "hidden"
            // tag's margin.
            String name = trim(font, l.displayName(), w - 26);
            ctx.text(font, (active ? "▶ " : "") + name, x + 6, ry, active ? WHITE : GRAY);
            if (!l.isVisible()) {
                ctx.text(font, "hidden", x + w - 6 - font.width("hidden"), ry, DARK);
            }
            ry += ROW;
        }
    }

    /** Truncate {@code s} to {@code maxW} pixels, ellipsis included. */
    private static String trim(Font font, String s, int maxW) {
        // A string that already fits comes back unchanged. Otherwise characters are dropped from
        // the end until the text plus "…" fits. Truncation stops at one character, so a very small
        // maxW can still be exceeded.
        if (font.width(s) <= maxW) return s;
        while (s.length() > 1 && font.width(s + "…") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    // ---- bottom left: the keys reference ----

    private static final String[][] GROUPS_FLY = {
            {"WASD", "fly"}, {"Space / Shift", "up / down"},
            {"Ctrl", "sprint"}, {"Ctrl+Scroll", "fly speed"},
    };
    private static final String[][] GROUPS_TOOLS = {
            {"1 – 7", "pick a tool"}, {"Scroll", "next / previous tool"},
            {"[  ]", "switch region or blueprint"},
    };
    private static final String[][] GROUPS_KEYS = {
            {"Del", "remove the active region"}, {", .", "layer down / up"},
            {"H", "hide this list"}, {"B", "leave the editor"},
    };

    /**
     * Draw the tool panel, then the keys reference card above its left side
     * when the controls are shown.
     */
    private static void drawControls(GuiGraphicsExtractor ctx, Font font, int sw, int sh) {
        int barTop = EditorToolbar.render(ctx, font, sw, sh);
        if (EditorController.showControls()) {
            // The card's bottom edge sits 6 px above the top of the tool panel.
            drawControlCard(ctx, font, 6, barTop - 6);
        }
    }

    /**
     * The keys reference: fly / tools / keys groups of two-column
     * {@code keycap action} rows on a frame, bottom edge at {@code bottomY}.
     */
    private static void drawControlCard(GuiGraphicsExtractor ctx, Font font, int x, int bottomY) {
        String[][][] groups = { GROUPS_FLY, GROUPS_TOOLS, GROUPS_KEYS };
        String[] headers = { "Fly", "Tools", "Keys" };

        // Both columns are sized to the widest entry across all groups, so every action lines up.
        // The cap column's +8 matches the width keycap() draws.
        int capCol = 0, actCol = 0;
        for (String[][] g : groups) for (String[] e : g) {
            capCol = Math.max(capCol, font.width(e[0]) + 8);
            actCol = Math.max(actCol, font.width(e[1]));
        }
        int inner = capCol + 6 + actCol;
        int w = inner + 12;
        int lines = 0;
        // Counting the header rows, the lines here are 5 + 4 + 4 = 13, so h = 6 + 156 + 2 = 164.
        for (String[][] g : groups) lines += g.length + 1; // + header
        int h = 6 + lines * ROW + 2;
        int top = bottomY - h - 4;

        frame(ctx, x, top, w, h);

        int cx = x + 6;
        int cy = top + 6;
        for (int gi = 0; gi < groups.length; gi++) {
            ctx.text(font, headers[gi], cx, cy, WHITE, true);
            cy += ROW;
            for (String[] e : groups[gi]) {
                keycap(ctx, font, cx, cy, e[0]);
                ctx.text(font, e[1], cx + capCol + 6, cy, GRAY, true);
                cy += ROW;
            }
        }
    }

    // ---- drawing helpers ----

    /**
     * Draw one keycap at ({@code x}, {@code y} = the label's top): a dark block
     * with a light top rim, a dark bottom edge and the label. Returns the cap's
     * width.
     */
    private static int keycap(GuiGraphicsExtractor ctx, Font font, int x, int y, String text) {
        int w = font.width(text) + 8;
        // The cap spans y - 2 to y + 10, which is 12 px, exactly one ROW, so caps in consecutive
        // rows touch.
        ctx.fill(x, y - 2, x + w, y + 10, CAP_BODY);
        ctx.fill(x, y - 2, x + w, y - 1, CAP_HI);  // light top rim
        ctx.fill(x, y + 9, x + w, y + 10, CAP_LO);  // dark bottom edge
        ctx.text(font, text, x + 4, y, KEY, false);
        return w;
    }

    /**
     * A frame: the background, a light top edge, a dark bottom edge and
     * sides fading from one to the other.
     */
    private static void frame(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        ctx.fill(x, y, x + w, y + h, FRAME_BG);
        // The sides skip the first and last pixel row, where the top and bottom edges are drawn.
        ctx.fillGradient(x, y + 1, x + 1, y + h - 1, FRAME_TOP, FRAME_BOTTOM);           // left, light -> dark
        ctx.fillGradient(x + w - 1, y + 1, x + w, y + h - 1, FRAME_TOP, FRAME_BOTTOM);   // right, light -> dark
        ctx.fill(x, y, x + w, y + 1, FRAME_TOP);                                         // top edge
        ctx.fill(x, y + h - 1, x + w, y + h, FRAME_BOTTOM);                              // bottom edge
    }
}
