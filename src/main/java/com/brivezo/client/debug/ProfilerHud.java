package com.brivezo.client.debug;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The profiler overlay: a panel in the top-left corner listing each timed label with its ema / max / last
 * durations and call count, heaviest first, followed by the current gauges.
 *
 * <p>Does nothing while {@link Profiler#ENABLED} is false.
 */
public final class ProfilerHud {

    // ARGB colours.
    private static final int BG = 0xD00E0E14;
    private static final int HEAD = 0xFF6EA8FF;
    private static final int NAME = 0xFFD8D8D8;
    private static final int OK = 0xFF9AD59A;
    private static final int WARN = 0xFFE6C15A;
    private static final int BAD = 0xFFE07070;
    private static final int GAUGE = 0xFF9BB8D6;

    private ProfilerHud() {}

    public static void render(GuiGraphicsExtractor ctx ) {
        if (!Profiler.ENABLED) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Both lists are fetched once, so the panel height matches the rows drawn even if labels
        // are added during this frame.
        List<Profiler.Row> rows = Profiler.rows();
        List<Map.Entry<String, Long>> gauges = Profiler.gauges();

        final int x = 4, y = 4, pad = 4, lh = font.lineHeight + 1;
        // One title row, one row per timer, then a heading and one row per gauge, but only when
        // there are gauges. Example: 3 timers and 2 gauges give 1 + 3 + 1 + 2 = 7 rows.
        int rowCount = 1 + rows.size() + (gauges.isEmpty() ? 0 : 1 + gauges.size());
        int panelW = 340;
        int panelH = pad * 2 + rowCount * lh;
        ctx.fill(x, y, x + panelW, y + panelH, BG);

        int tx = x + pad, ty = y + pad;
        ctx.text(
                font,
                String.format(Locale.ROOT, "Buildprint profiler   fps %d   (F6 to toggle)", mc.getFps()),
                tx,
                ty,
                HEAD,
                true);
        ty += lh;

        for (Profiler.Row r : rows) {
            // Tint by the max: green if comfortable, amber if notable, red if it costs a real stutter budget.
            int color = r.maxMs() >= 8.0
                    ? BAD
                    : r.maxMs() >= 3.0
                            ? WARN
                            : OK;
            ctx.text(font, r.name(), tx, ty, NAME, true);
            String nums = String.format(
                    Locale.ROOT,
                    "ema %5.2f  max %5.2f  last %5.2f  x%d",
                    r.emaMs(),
                    r.maxMs(),
                    r.lastMs(),
                    r.calls());
            // Numbers start 150 px into the text column, the same offset the gauge values use, so
            // both columns line up.
            ctx.text(font, nums, tx + 150, ty, color, true);
            ty += lh;
        }

        if (!gauges.isEmpty()) {
            ctx.text(font, "— counts —", tx, ty, HEAD, true);
            ty += lh;
            for (Map.Entry<String, Long> g : gauges) {
                ctx.text(font, g.getKey(), tx, ty, NAME, true);
                ctx.text(font, String.valueOf(g.getValue()), tx + 150, ty, GAUGE, true);
                ty += lh;
            }
        }
    }
}
