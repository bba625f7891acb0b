package com.brivezo.client.gui.widget;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Fixed-height rows drawn inside the rectangle (x, y, w, h) and windowed by scroll, the index of
 * the first row shown. Hit tests use the same row maths as render, so a press maps to the row
 * drawn under it.
 */
public final class ScrollList<T> {

    private static final int BG = 0x66000000;
    private static final int BORDER = 0x33FFFFFF;
    private static final int ROW_SEL = 0x804A7DBF;
    private static final int ROW_HOVER = 0x33FFFFFF;
    private static final int TEXT = 0xFFE6E8EA;
    private static final int TEXT_SEL = 0xFFFFFFFF;
    private static final int TEXT_SECOND = 0xFF8A9199;
    /** Folder row name colour — warm, so folders read apart from item leaves. */
    private static final int TEXT_FOLDER = 0xFFE6B84A;
    private static final int BAR_TRACK = 0x22FFFFFF;
    private static final int BAR_THUMB = 0x66FFFFFF;
    private static final int BAR_THUMB_HOT = 0xCCFFFFFF;

    /** Width of the leading icon column (eye toggle / folder). */
    private static final int ICON_W = 16;
    /** Scrollbar thickness, px. Slim so it doesn't crowd the rows. */
    private static final int BAR_W = 3;

    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Must stay positive, because visibleRows and the click mapping divide by it.
     */
    private int rowH = 18;

    /**
     * Kept within 0..items.size() - visibleRows() by clampScroll after every change of items,
     * geometry or scroll.
     */
    private int scroll;
    private boolean draggingThumb;
    /** Where on the thumb the cursor grabbed it (px from the thumb's top), so the
     *  thumb doesn't jump under the pointer when the click landed mid-thumb. */
    private double dragGrabOffset;
    /**
     * -1 means nothing is selected. Any other value is an index into items.
     */
    private int selected = -1;

    private List<T> items = List.of();
    private final Function<T, String> primary;
    private final Function<T, String> secondary;

    /** Opt into the leading "eye" toggle column. When set, {@link #handleIconClick}
     *  dispatches visibility clicks here instead of a row click. */
    private Predicate<T> eyeState;
    private Consumer<T> onEyeToggle;

    /** Opt into the leading "star" toggle column (shown only for rows where
     *  {@code starApplies} holds, so other rows never get a dead star). Folder
     *  rows show a folder icon instead. */
    private Predicate<T> starApplies;
    private Predicate<T> starState;
    private Consumer<T> onStarToggle;
    private Predicate<T> folderMark;

    /** Optional "this row's data is in the live session" marker (⇄), drawn
     *  before the name regardless of mode. */
    private Predicate<T> syncMark;

    public ScrollList(Function<T, String> primary, Function<T, String> secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /** Enable the leading eye column. */
    public void setEyeToggle(Predicate<T> state, Consumer<T> onToggle) {
        this.eyeState = state;
        this.onEyeToggle = onToggle;
    }

    /** Enable the leading star column, drawn as a star on rows where
     *  {@code applies} holds and gated by {@code state} for its on/off colour. */
    public void setStarToggle(Predicate<T> applies, Predicate<T> state, Consumer<T> onToggle) {
        this.starApplies = applies;
        this.starState = state;
        this.onStarToggle = onToggle;
    }

    /** Mark which rows are folders — warm name colour + folder icon. */
    public void setFolderMark(Predicate<T> isFolder) {
        this.folderMark = isFolder;
    }

    /** Mark which rows' data is present in the live session (⇄). */
    public void setSyncMark(Predicate<T> inSession) {
        this.syncMark = inSession;
    }

    private static final String SYNC_MARK = "⇄ ";
    private static final int TEXT_SYNCED = 0xFF9CD3E8;

    private boolean isFolder(T item) {
        return folderMark != null && folderMark.test(item);
    }

    private boolean isSynced(T item) {
        return syncMark != null && syncMark.test(item);
    }

    private boolean hasIconColumn() {
        // The star column counts only once a toggle callback is set; starState alone adds no
        // column.
        return eyeState != null || onStarToggle != null || folderMark != null;
    }

    public void setGeometry(int x, int y, int w, int h, int rowH) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.rowH = rowH;
        // A taller box or shorter rows show more rows at once, which can lower the largest valid
        // scroll.
        clampScroll();
    }

    public void setItems(List<T> items) {
        // The list is held as passed, not copied, and null becomes an empty list.
        this.items = items == null ? List.of() : items;
        // Only a selection past the new end is dropped. An index still in range now points at
        // whatever item sits there.
        if (selected >= this.items.size()) selected = -1;
        clampScroll();
    }

    public List<T> items() {
        return items;
    }

    public int selectedIndex() {
        return selected;
    }

    /** Select a row by index (out of range or {@code -1} clears). No callbacks fired. */
    public void setSelectedIndex(int i) {
        this.selected = i >= 0 && i < items.size() ? i : -1;
    }

    public T selected() {
        return selected >= 0 && selected < items.size() ? items.get(selected) : null;
    }

    public int visibleRows() {
        // At least one row even when h is smaller than rowH. For example, h 90 and rowH 18 give 5.
        return Math.max(1, h / rowH);
    }

    private void clampScroll() {
        // 12 items with 5 visible allow scroll 0..7, and a list that fits allows only 0.
        int max = Math.max(0, items.size() - visibleRows());
        if (scroll > max) scroll = max;
        if (scroll < 0) scroll = 0;
    }

    public boolean scrollBy(double verticalAmount) {
        int before = scroll;
        // Moves one row per wheel event whatever the amount. A positive amount moves toward the
        // top, and zero changes nothing.
        scroll -= (int) Math.signum(verticalAmount);
        clampScroll();
        return scroll != before;
    }

    /** Map a mouse-down at (mx,my) to a row index, or -1 if outside/empty. */
    public int clickedRow(double mx, double my) {
        if (mx < x || mx >= x + w || my < y || my >= y + h) return -1;
        int row = scroll + (int) ((my - y) / rowH);
        if (row < 0 || row >= items.size()) return -1;
        // A hit also selects the row.
        selected = row;
        return row;
    }

    public boolean isInside(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** If the leading icon column has a live toggle and (mx,my) landed on it,
     *  fire that row's toggle and report true (the caller should not also treat
     *  this as a row click). */
    public boolean handleIconClick(double mx, double my) {
        // The hit strip is the icon width plus 4 px, which is the same point where row text starts
        // when the column is shown.
        if (!hasIconColumn() || mx < x || mx >= x + ICON_W + 4 || my < y || my >= y + h) return false;
        int row = scroll + (int) ((my - y) / rowH);
        if (row < 0 || row >= items.size()) return false;
        T item = items.get(row);
        // An eye column makes every row an eye toggle, so the star branch is never reached while
        // it is set.
        if (eyeState != null && onEyeToggle != null) {
            onEyeToggle.accept(item);
            return true;
        }
        if (onStarToggle != null && (starApplies == null || starApplies.test(item))) {
            onStarToggle.accept(item);
            return true;
        }
        // Rows with no toggle fall through, so the caller can handle the press as a row click.
        return false;
    }

    /** Light almond with a dark pupil when open; a dim flat bar when closed.
     *  Drawn as a stacked-rect eye so it stays legible at 16px. */
    private static void drawEye(GuiGraphicsExtractor ctx, int cx, int cy, boolean open) {
        int white = 0xFFE6E8EA;
        int pupil = 0xFF202024;
        int dim = 0xFF727A82;
        if (open) {
            // sclera — a short, wide almond
            int[] widths = {3, 7, 11, 11, 11, 7, 3};
            for (int i = 0; i < widths.length; i++) {
                // The integer half of an odd width centres it on cx, so width 11 covers
                // cx-5..cx+5. The seven bands span cy-3..cy+3.
                int half = widths[i] / 2;
                int yy = cy - 3 + i;
                ctx.fill(cx - half, yy, cx - half + widths[i], yy + 1, white);
            }
            ctx.fill(cx - 1, cy - 1, cx + 2, cy + 2, pupil); // pupil
        } else {
            // closed lid: a flat lash line
            ctx.fill(cx - 5, cy, cx + 6, cy + 2, dim);
        }
    }

    /** Gold star when on, slate when off. */
    private static void drawStar(GuiGraphicsExtractor ctx, int cx, int cy, boolean on) {
        int color = on ? 0xFFF5C518 : 0xFF6E767E;
        // a star traced as filled row-bands (pixel-art style); each row lists
        // [from, to] x-offset pairs relative to the centre
        int[][] rows = {
            {0, 0},
            {-1, 1},
            {-1, 1},
            {-4, 4},
            {-3, 3},
            {-2, 2},
            {-3, -1, 1, 3},
            {-3, -2, 2, 3},
            {-4, -3, 3, 4}
        };
        for (int i = 0; i < rows.length; i++) {
            int yy = cy - 4 + i;
            int[] r = rows[i];
            for (int s = 0; s < r.length; s += 2) {
                // Offset pairs are inclusive and fill's right edge is exclusive, hence the +1. The
                // nine bands span cy-4..cy+4.
                ctx.fill(cx + r[s], yy, cx + r[s + 1] + 1, yy + 1, color);
            }
        }
    }

    /** Amber folder with a lighter tab, so a row reads as a folder at a glance. */
    private static void drawFolder(GuiGraphicsExtractor ctx, int cx, int cy) {
        int body = 0xFFE6B84A;
        int tab = 0xFFF2CE6E;
        int edge = 0xFF8A6B22;
        int l = cx - 6;
        int r = cx + 6;
        int top = cy - 4;          // folder top (the tab's top)
        int bot = cy + 4;          // folder bottom
        int foldY = top + 2;       // where the tab steps down into the body
        // tab (small head) on the upper-left, body filling the rest
        ctx.fill(l, top, l + 6, foldY + 1, tab);      // tab
        ctx.fill(l, foldY, r, bot, body);             // body
        // a soft edge so the shape holds on the dark row
        ctx.fill(l, foldY, r, foldY + 1, edge);       // tab/body join
        ctx.fill(l, bot - 1, r, bot, edge);
    }

    public void render(GuiGraphicsExtractor ctx, Font font, int mouseX, int mouseY) {
        ctx.fill(x, y, x + w, y + h, BG);
        ctx.fill(x, y, x + w, y + 1, BORDER);
        ctx.fill(x, y + h - 1, x + w, y + h, BORDER);

        int rows = visibleRows();
        boolean hovering = isInside(mouseX, mouseY);
        // May point past the last item. It is only compared with the indices being drawn.
        int hoverRow = hovering ? scroll + (mouseY - y) / rowH : -1;

        for (int i = 0; i < rows; i++) {
            int idx = scroll + i;
            if (idx >= items.size()) break;
            int rowY = y + i * rowH;
            // A selected row keeps the selection colour even while hovered.
            if (idx == selected) {
                ctx.fill(x, rowY, x + w, rowY + rowH, ROW_SEL);
            } else if (idx == hoverRow) {
                ctx.fill(x, rowY, x + w, rowY + rowH, ROW_HOVER);
            }

            T item = items.get(idx);
            // Centres the text in the row, nudged 1 px down. A row of 18 and a 9 px line give rowY
            // + 5.
            int textY = rowY + (rowH - font.lineHeight) / 2 + 1;
            int textLeft = x + 5;
            if (hasIconColumn()) {
                int icx = x + 3 + ICON_W / 2;
                int icy = rowY + rowH / 2;
                // The eye column replaces the folder and star icons on every row.
                if (eyeState != null) {
                    drawEye(ctx, icx, icy, eyeState.test(item));
                } else if (isFolder(item)) {
                    drawFolder(ctx, icx, icy);
                } else if (onStarToggle != null && (starApplies == null || starApplies.test(item))) {
                    drawStar(ctx, icx, icy, starState != null && starState.test(item));
                }
                textLeft = x + ICON_W + 4; // primary text starts after the icon
            }
            String label = primary.apply(item);
            // The marker is added before trimming so its width counts against the space.
            if (isSynced(item)) label = SYNC_MARK + label;
            // folders read warm; synced rows lead with ⇄; selected wins
            int textColor = idx == selected ? TEXT_SEL
                    : isFolder(item) ? TEXT_FOLDER
                    : isSynced(item) ? TEXT_SYNCED : TEXT;
            // Label room is the row width less the text inset, a 6 px right margin, and the
            // secondary text with its 8 px gap, so the two texts never overlap.
            ctx.text(font, trim(font, label, x + w - textLeft - 6 - secondaryWidth(font, item)),
                    textLeft, textY, textColor);
            if (secondary != null) {
                String s = secondary.apply(item);
                if (s != null && !s.isEmpty()) {
                    // Right-aligned 6 px from the edge, which keeps it clear of the 3 px bar in
                    // the last 4 px.
                    ctx.text(font, s, x + w - 6 - font.width(s), textY, TEXT_SECOND);
                }
            }
        }

        if (hasBar()) {
            int bx = barX();
            ctx.fill(bx, y, bx + BAR_W, y + h, BAR_TRACK);
            int th = thumbHeight();
            int ty = thumbY();
            // Lit while dragging, or while the pointer is over the thumb's band, including the 2
            // px grab slack left of the bar.
            boolean hot = draggingThumb
                    || (mouseX >= bx - 2 && mouseX < x + w && mouseY >= ty && mouseY < ty + th);
            ctx.fill(bx, ty, bx + BAR_W, ty + th, hot ? BAR_THUMB_HOT : BAR_THUMB);
        }
    }

    // ---- scrollbar (visible + draggable) ------------------------------------

    /** Thin vertical bar at the right edge for the windowed-scroll model. */
    private boolean hasBar() {
        // The bar appears only when rows overflow. The thumb maths below then always has a
        // maxScroll of at least 1.
        return items.size() > visibleRows();
    }

    private int barX() {
        return x + w - BAR_W - 1;
    }

    private int thumbHeight() {
        // Thumb length follows the visible share, with a minimum of 12 px. For example, h 90 with
        // 5 of 30 rows visible gives 15.
        return Math.max(12, h * visibleRows() / Math.max(1, items.size()));
    }

    private int thumbY() {
        // The floor of 1 only avoids dividing by zero; when all rows fit, scroll is 0 anyway.
        int maxScroll = Math.max(1, items.size() - visibleRows());
        // h 90, thumb 15 and scroll 25 of 25 put the top at y+75, so the thumb ends at the box
        // bottom.
        return y + (h - thumbHeight()) * scroll / maxScroll;
    }

    /** True if a click at (mx,my) lands on the scrollbar. The hit area reaches a
     *  little left of the thin bar so it is easy to grab. */
    public boolean isOnScrollbar(double mx, double my) {
        return hasBar() && mx >= barX() - 2 && mx < x + w && my >= y && my < y + h;
    }

    /** Begin a scrollbar drag: grab the thumb where clicked, or jump-center it to
     *  the pointer on a track click. Returns true if it consumed the press. */
    public boolean startScrollDrag(double mx, double my) {
        if (!isOnScrollbar(mx, my)) return false;
        int th = thumbHeight();
        int ty = thumbY();
        if (my >= ty && my < ty + th) {
            dragGrabOffset = my - ty;                 // grabbed the thumb — keep that point
        } else {
            dragGrabOffset = th / 2.0;                // track click — center the thumb on the pointer
            moveThumbTop(my - dragGrabOffset);
        }
        draggingThumb = true;
        return true;
    }

    /** Continue a scrollbar drag at the current pointer y. */
    public void scrollDragTo(double my) {
        if (draggingThumb) moveThumbTop(my - dragGrabOffset);
    }

    public void endScrollDrag() {
        draggingThumb = false;
    }

    public boolean isDraggingScroll() {
        return draggingThumb;
    }

    /** Map a thumb top-y to a scroll offset (rounds to the nearest whole item). The
     *  inverse of {@link #thumbY()}, so dragging lands precisely. */
    private void moveThumbTop(double top) {
        int travel = h - thumbHeight();
        int maxScroll = Math.max(0, items.size() - visibleRows());
        // travel is zero or less when h is no more than the 12 px minimum thumb, and then nothing
        // can move.
        if (travel <= 0 || maxScroll == 0) {
            scroll = 0;
        } else {
            // The inverse of thumbY, rounded to the nearest row. With travel 75, maxScroll 25 and
            // top 40 px below y, the result is 13.33, so 13. The clamp absorbs a pointer dragged
            // past either end of the track.
            scroll = (int) Math.round((top - y) / travel * maxScroll);
            clampScroll();
        }
    }

    private int secondaryWidth(Font font, T item) {
        if (secondary == null) return 0;
        String s = secondary.apply(item);
        // The extra 8 px is the gap kept between the label and the secondary text.
        return s == null || s.isEmpty() ? 0 : font.width(s) + 8;
    }

    private static String trim(Font font, String s, int maxWidth) {
        if (font.width(s) <= maxWidth) return s;
        String ellipsis = "…";
        // Cuts one character at a time until the text plus the ellipsis fits. If nothing fits,
        // only the ellipsis is returned, even when it is wider than maxWidth.
        while (!s.isEmpty() && font.width(s + ellipsis) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + ellipsis;
    }
}
