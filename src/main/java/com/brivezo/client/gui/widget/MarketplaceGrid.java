package com.brivezo.client.gui.widget;

import com.brivezo.Buildprint;
import com.brivezo.marketplace.Listing;
import com.brivezo.marketplace.MarketplaceText;
import com.brivezo.marketplace.ThumbnailCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Marketplace browser grid: neutral panels, soft hairline borders and a subtle scrollbar.
 */
public final class MarketplaceGrid {
    // Neutral charcoal card styling.
    private static final int CARD_BG = 0xE01A1C20;
    private static final int CARD_BG_HOVER = 0xE0242830;
    private static final int CARD_BORDER = 0x40FFFFFF;
    private static final int CARD_BORDER_HL = 0xFF5B8CC7;
    private static final int THUMB_EMPTY = 0x30FFFFFF;
    private static final int TEXT = 0xFFF0F2F4;
    private static final int TEXT_DIM = 0xFF98A0A8;
    private static final int TEXT_STAT = 0xFF8A929A;
    private static final int DOT_ON = 0xFFFFFFFF;
    private static final int DOT_OFF = 0x66FFFFFF;
    /** Slim scrollbar track. */
    private static final int BAR_TRACK = 0x22FFFFFF;
    /** Soft translucent thumb. */
    private static final int BAR_THUMB = 0x66FFFFFF;
    /** Thumb while being hovered or dragged. */
    private static final int BAR_THUMB_HOT = 0xCCFFFFFF;

    /** Width bounds for each card; columns reflow to fit the available width. */
    private static final int CARD_MIN_W = 112;
    private static final int CARD_PREF_W = 156;
    private static final int CARD_MAX_W = 208;
    /** Thumbnail height as a fraction of card width. */
    private static final float THUMB_ASPECT = 0.5735294f;
    private static final int TEXT_H = 40;
    private static final int GAP = 10;
    private static final int PAD = 8;
    private static final int BAR_W = 4;

    private int x, y, w, h;
    private int cols = 1, cardW = CARD_MIN_W, thumbH = 78, cardH = 118;
    /** Left edge of column 0, after column count + centering are settled (see {@link #layout()}). */
    private int originX;

    private int scroll;
    /** True while the scrollbar thumb is held. */
    private boolean draggingThumb;
    private double dragGrabOffset;

    private List<Listing> items = List.of();
    /** Listing whose frames were last promoted to the front of the thumbnail queue. */
    private String preloadedSlug;
    /** Last mouse position seen in {@link #render}. Hover preloading only fires when this moves. */
    private int lastMouseX = -1, lastMouseY = -1;
    /** Rows of look-ahead kept warm beyond the visible ones. */
    private static final int LOOKAHEAD_ROWS = 2;

    public void setGeometry(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        layout();
        clampScroll();
    }

    /**
     * Width left for cards once padding and the scrollbar are reserved.
     */
    private int usableW() {
        // Never below CARD_MIN_W, so widthFor(1) yields at least one minimum-width card even in a
        // very narrow grid.
        return Math.max(CARD_MIN_W, w - PAD * 2 - BAR_W - 2);
    }

    /**
     * Picks the column count, then spends whatever width is left splitting across those columns.
     *
     * <p>The column count is the one that fits the preferred width most closely; the cards are then
     * stretched to fill the row. Only the max-width clamp still leaves a margin, which centering
     * splits around.
     */
    private void layout() {
        // Example: w 500 gives avail 478; the first guess is round(488 / 166) = 3 columns,
        // widthFor(3) = 152, so cardW 152, thumbH round(152 × 0.5735294) = 87, cardH 127, and the
        // 476 px row starts 1 px in.
        int avail = usableW();
        // Whole count that fits if CARD_PREF_W took no stretching.
        cols = Math.max(1, Math.round((avail + GAP) / (float) (CARD_PREF_W + GAP)));
        // Shrink while even a narrow card won't fit. Grow while cards would be wider than CARD_MAX_W
        // and one more column still fits.
        while (cols > 1 && widthFor(cols) < CARD_MIN_W) cols--;
        while (widthFor(cols + 1) >= CARD_MIN_W && widthFor(cols) > CARD_MAX_W) cols++;

        cardW = Math.min(CARD_MAX_W, widthFor(cols));
        thumbH = Math.round(cardW * THUMB_ASPECT);
        cardH = thumbH + TEXT_H;

        // Centre only the slack the max-width clamp leaves behind.
        int rowW = cols * cardW + (cols - 1) * GAP;
        // In the 230 example the 22 px left over puts originX 11 px in from the padding.
        originX = x + PAD + Math.max(0, (avail - rowW) / 2);
    }

    /** Width one card takes when {@code n} columns split the usable width evenly. */
    private int widthFor(int n) {
        return (usableW() - (n - 1) * GAP) / n;
    }

    public void setItems(List<Listing> next) {
        items = next == null ? List.of() : next;
        clampScroll();
    }

    public List<Listing> items() {
        return items;
    }

    private int rows() {
        // Ceiling division: 7 listings in 3 columns make 3 rows; no listings make 0 rows.
        return (items.size() + cols - 1) / cols;
    }

    private int contentH() {
        int r = rows();
        // Padding top and bottom, gaps only between rows: 3 rows of 127 come to 16 + 381 + 20 =
        // 417.
        return r == 0 ? 0 : PAD * 2 + r * cardH + (r - 1) * GAP;
    }

    private void clampScroll() {
        // Keeps scroll between 0 and contentH minus h; geometry and item changes both move that
        // bound, hence the calls from setGeometry and setItems.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH() - h)));
    }

    /** True once the visible window is within one row of the end. */
    public boolean nearBottom() {
        // Within one card height of the maximum scroll; always false for an empty list.
        return !items.isEmpty() && scroll >= Math.max(0, contentH() - h - cardH);
    }

    public boolean scrollBy(double amt) {
        int before = scroll;
        // 28 px per unit; a positive amount moves the view up, and the int cast drops anything
        // under one pixel.
        scroll -= (int) (amt * 28);
        clampScroll();
        // False at either end, where clamping undoes the move.
        return scroll != before;
    }

    public boolean isInside(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private int cardX(int col) {
        return originX + col * (cardW + GAP);
    }

    private int cardY(int row) {
        return y + PAD - scroll + row * (cardH + GAP);
    }

    public Listing clickedCard(double mx, double my) {
        // Points in a card's clipped part outside the grid do not count.
        if (!isInside(mx, my)) return null;
        for (int idx = firstVisible(); idx < items.size(); idx++) {
            int cy = cardY(idx / cols);
            if (cy > y + h) break;
            int cx = cardX(idx % cols);
            if (mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH) return items.get(idx);
        }
        return null;
    }

    private int firstVisible() {
        // Row 0 starts after the top padding, so PAD comes off first. With scroll 150 and cardH
        // 127, 142 / 137 gives row 1, whose top sits 5 px above the grid; row 0 lies fully above.
        int row = Math.max(0, (Math.max(0, scroll - PAD)) / (cardH + GAP));
        return row * cols;
    }

    private int lastVisible() {
        int row = Math.max(0, (scroll + h - PAD) / (cardH + GAP));
        // For an empty list this is -1, so every loop bounded by it draws or fetches nothing.
        return Math.min(items.size() - 1, (row + 1) * cols - 1);
    }

    /** First preview frame, falling back to the single preview url. */
    private static String primaryUrl(Listing it) {
        List<String> pv = it.previewUrls;
        return (pv == null || pv.isEmpty()) ? it.previewUrl : pv.get(0);
    }

    public void render(GuiGraphicsExtractor ctx, Font font, int mouseX, int mouseY) {
        ThumbnailCache.beginFrame();

        // Protect the frames we are about to draw, plus a few rows of look-ahead, from eviction.
        List<String> nearby = new ArrayList<>();
        // Visible listings plus LOOKAHEAD_ROWS more rows, never past the end of the list.
        int lookaheadEnd = Math.min(items.size(), lastVisible() + 1 + LOOKAHEAD_ROWS * cols);
        for (int idx = firstVisible(); idx < lookaheadEnd; idx++) {
            String u = primaryUrl(items.get(idx));
            if (u != null) nearby.add(u);
        }
        ThumbnailCache.setProtected(nearby);

        // Work out which card the cursor is over once and reuse it below; the texture prioritization
        // only fires when the pointer has moved.
        boolean mouseMoved = (mouseX != lastMouseX || mouseY != lastMouseY);
        lastMouseX = mouseX; lastMouseY = mouseY;
        Listing hoverItem = isInside(mouseX, mouseY) ? clickedCard(mouseX, mouseY) : null;
        // When the pointer moves onto a new card, jump that card's queued frames to the top so its
        // showcase starts arriving at once.
        if (hoverItem != null && mouseMoved && !hoverItem.slug.equals(preloadedSlug)) {
            // A card that slides under a still pointer by scrolling is not prioritized until the
            // pointer moves.
            preloadedSlug = hoverItem.slug;
            ThumbnailCache.prioritize(hoverItem.previewUrls);
        } else if (hoverItem == null) {
            // Leaving every card clears the slug, so returning to the same card prioritizes its
            // frames again.
            preloadedSlug = null;
        }

        // Cards partly above or below the grid are clipped to it.
        ctx.enableScissor(x, y, x + w, y + h);
        for (int idx = firstVisible(); idx < items.size(); idx++) {
            int cy = cardY(idx / cols);
            if (cy > y + h) break;
            if (cy + cardH < y) continue;
            Listing it = items.get(idx);
            try {
                drawCard(ctx, font, it, cardX(idx % cols), cy, mouseX, it == hoverItem);
            } catch (Throwable t) {
                // One bad listing must not take the whole grid down — log it once, blank the card,
                // keep drawing the rest.
                if (LOGGED_DRAW_ERROR.add(it.slug)) {
                    // LOGGED_DRAW_ERROR is static, so each slug is logged once across all grids
                    // for the life of the class.
                    Buildprint.LOGGER.error("Buildprint: failed to draw marketplace card for {} (idx={})",
                            it.slug, idx, t);
                }
                // Covers whatever part of the card was drawn before the failure.
                ctx.fill(cardX(idx % cols), cy, cardX(idx % cols) + cardW, cy + cardH, CARD_BG);
            }
        }
        ctx.disableScissor();

        // Keep the next rows of frames warm as the user scrolls toward them.
        for (int idx = lastVisible() + 1; idx < lookaheadEnd; idx++) ThumbnailCache.get(primaryUrl(items.get(idx)));

        if (hasBar()) {
            int bx = x + w - BAR_W - 1;
            ctx.fill(bx, y, bx + BAR_W, y + h, BAR_TRACK);
            int th = thumbHeight();
            int ty = thumbY();
            // brighten the thumb while it is hovered or dragged
            boolean hot = draggingThumb
                    || (mouseX >= bx - 2 && mouseX < x + w && mouseY >= ty && mouseY < ty + th);
            ctx.fill(bx, ty, bx + BAR_W, ty + th, hot ? BAR_THUMB_HOT : BAR_THUMB);
        }
    }

    /**
     * Shared by every grid and never cleared.
     */
    private static final Set<String> LOGGED_DRAW_ERROR = ConcurrentHashMap.newKeySet();

    private void drawCard(GuiGraphicsExtractor ctx, Font font, Listing it, int cx, int cy, int mouseX,
                          boolean hovered) {
        // neutral charcoal card
        ctx.fill(cx, cy, cx + cardW, cy + cardH, hovered ? CARD_BG_HOVER : CARD_BG);

        // thumbnail, inset 1px
        List<String> pv = it.previewUrls;
        String first = (pv == null || pv.isEmpty()) ? it.previewUrl : pv.get(0);
        String url = first;
        int active = 0;
        // Hovering scrubs through the preview frames by the cursor's horizontal position.
        if (hovered && pv != null && pv.size() > 1) {
            // Example: cardW 152 with 4 frames and the pointer 100 px into the card gives 100 /
            // 152 × 4 = 2.63, frame 2. The clamp keeps positions at or past either edge in range.
            active = (int) (((double) (mouseX - cx) / cardW) * pv.size());
            active = Math.max(0, Math.min(pv.size() - 1, active));
            url = pv.get(active);
        }
        // Inset 1 px at the left, right and top; the thumbnail runs down to cy + thumbH, where the
        // text area begins.
        int ix0 = cx + 1, iy0 = cy + 1, ix1 = cx + cardW - 1, iy1 = cy + thumbH;
        Identifier tex = url == null ? null : ThumbnailCache.get(url);
        // While a scrubbed frame is still loading, frame 0 stands in rather than the empty fill.
        if (tex == null && active != 0 && pv != null && !pv.isEmpty()) tex = ThumbnailCache.get(pv.get(0));
        if (tex != null) {
            // UVs 0 to 1 stretch the whole texture into the inset rect, whatever its shape.
            ctx.blit(tex, ix0, iy0, ix1, iy1, 0f, 1f, 0f, 1f);
        } else {
            ctx.fill(ix0, iy0, ix1, iy1, THUMB_EMPTY); // loading / no image
        }

        // scrubber dots while hovering a multi-frame showcase
        if (hovered && pv != null && pv.size() > 1) {
            int n = pv.size();
            int dot = 4, dgap = 3;
            // Dots are centred on the card; 4 frames take 4×4 + 3×3 = 25 px.
            int total = n * dot + (n - 1) * dgap;
            int dx = cx + (cardW - total) / 2, dy = iy1 - dot - 3;
            for (int i = 0; i < n; i++) {
                ctx.fill(dx, dy, dx + dot, dy + dot, i == active ? DOT_ON : DOT_OFF);
                dx += dot + dgap;
            }
        }

        // text
        int ty = cy + thumbH + 5;
        // A missing or blank title falls back to the slug.
        String title = MarketplaceText.sanitize(it.title == null || it.title.isBlank() ? it.slug : it.title);
        ctx.text(font, trim(font, title, cardW - 10), cx + 5, ty, TEXT);
        ty += 11;
        if (it.author != null && !it.author.isBlank())
            ctx.text(font, trim(font, MarketplaceText.sanitize(it.author), cardW - 10), cx + 5, ty, TEXT_DIM);
        // The author line's height is kept even when it is blank, so the stats line stays in
        // place.
        ty += 11;
        String stats = "♥ " + it.likes + "   ↓ " + compact(it.downloads);
        ctx.text(font, trim(font, stats, cardW - 10), cx + 5, ty, TEXT_STAT);

        // border — one hairline colour, a stronger one on hover
        int border = hovered ? CARD_BORDER_HL : CARD_BORDER;
        ctx.fill(cx, cy, cx + cardW, cy + 1, border);
        ctx.fill(cx, cy + cardH - 1, cx + cardW, cy + cardH, border);
        ctx.fill(cx, cy, cx + 1, cy + cardH, border);
        ctx.fill(cx + cardW - 1, cy, cx + cardW, cy + cardH, border);
    }

    private static String compact(int n) {
        if (n < 1000) return Integer.toString(n);
        // Locale.ROOT keeps a dot as the decimal separator. 1500 gives "1.5k"; 99999 rounds up to
        // "100.0k".
        if (n < 100000) return String.format(Locale.ROOT, "%.1fk", n / 1000.0);
        // From 100000 up the thousands are truncated: 250999 gives "250k".
        return (n / 1000) + "k";
    }

    private static String trim(Font font, String s, int maxWidth) {
        if (font.width(s) <= maxWidth) return s;
        String ellipsis = "…";
        while (!s.isEmpty() && font.width(s + ellipsis) > maxWidth) s = s.substring(0, s.length() - 1);
        return s + ellipsis;
    }

    private boolean hasBar() {
        return contentH() > h;
    }

    private int thumbHeight() {
        // Thumb length is the visible share of the content, at least 16 px: h 200 over contentH
        // 417 gives 95.
        return Math.max(16, h * h / Math.max(1, contentH()));
    }

    private int thumbY() {
        int maxScroll = Math.max(1, contentH() - h);
        // Example: with h 200, thumb 95 and maxScroll 217, scroll 108 puts the thumb 105 × 108 /
        // 217 = 52 px down. The floor of 1 avoids dividing by zero when nothing overflows.
        return y + (h - thumbHeight()) * scroll / maxScroll;
    }

    /** True if {@code mx,my} is over the scrollbar's draggable column. */
    public boolean isOnScrollbar(double mx, double my) {
        // The hit column reaches 2 px left of the drawn bar and over the 1 px margin to its right.
        return hasBar() && mx >= x + w - BAR_W - 3 && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Starts a thumb drag if the press landed on the scrollbar. Pressing the track (but not the thumb)
     * first jumps the thumb so its centre sits under the cursor, then drags from there.
     *
     * @return true if the press was on the scrollbar.
     */
    public boolean startScrollDrag(double mx, double my) {
        if (!isOnScrollbar(mx, my)) return false;
        int th = thumbHeight();
        int ty = thumbY();
        if (my >= ty && my < ty + th) {
            // grabbed the thumb — keep the cursor's offset inside it so the thumb doesn't jump
            dragGrabOffset = my - ty;
        } else {
            // track click — centre the thumb under the cursor
            dragGrabOffset = th / 2.0;
            moveThumbTop(my - dragGrabOffset);
        }
        draggingThumb = true;
        return true;
    }

    /** Continues a drag from the cursor position. No-op unless {@link #startScrollDrag} started one. */
    public void scrollDragTo(double my) {
        if (draggingThumb) moveThumbTop(my - dragGrabOffset);
    }

    public void endScrollDrag() {
        draggingThumb = false;
    }

    public boolean isDraggingScroll() {
        return draggingThumb;
    }

    /** Sets {@link #scroll} so the thumb's top edge lands at {@code top}, clamped to the track. */
    private void moveThumbTop(double top) {
        int travel = h - thumbHeight();   // how far the thumb can move
        int maxScroll = Math.max(0, contentH() - h);
        // travel is 0 or less when the 16 px minimum thumb fills the track; the view then snaps to
        // the top.
        if (travel <= 0 || maxScroll == 0) { scroll = 0; return; }
        // Inverse of thumbY: the thumb's share of its travel maps to the same share of maxScroll.
        scroll = (int) Math.round(((top - y) / travel) * maxScroll);
        clampScroll();
    }
}
