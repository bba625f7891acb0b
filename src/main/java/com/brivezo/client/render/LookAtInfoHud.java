package com.brivezo.client.render;

import com.brivezo.client.gui.BlockIcons;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.capture.WorldBlockStateReader;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.compare.SignTextDiff;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * "Look at a schematic block" probe. Raycasts the block under the crosshair and — when it falls
 * inside a visible schematic — says what the build wants there versus what is actually placed:
 * the missing block to place, an extra block to remove, a wrong block, or the right block in the
 * wrong state, down to a sign whose text differs from the build.
 *
 * <p>What a readout shows is <b>not</b> simply {@code actual ≠ desired} — it is {@link
 * DiffScanner#verdict}, so a looked-at block and the diff verdict agree.
 *
 * <p>The card is <b>self-framed with a title</b> (see {@link #drawStandalone}), centered at the top
 * of the screen. When the panel has already painted the readout it is not drawn again (see
 * {@link #drawnInPanel}). Muting the overlays hides it too.
 */
public final class LookAtInfoHud {
    /** Raycast distance — a block further away than this is not inspectable by hand. */
    private static final double MAX_DIST = 12.0;

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GRAY = 0xFFB0B0B0;
    private static final int HAVE = 0xFFE59A9A;      // current block (what you have placed)
    private static final int WANT = 0xFF93E0A3;      // desired block
    private static final int AMBER = 0xFFE6C15A;     // "wrong state" — emphasized accent
    private static final int RED = 0xFFE07070;       // "wrong block"
    private static final int PURPLE = 0xFFC79BE6;    // "extra block"
    private static final int BLUE = 0xFF86BCE6;      // "missing"

    // The card — a flat dark fill with a top-light/bottom-shadow border.
    private static final int FRAME_BG = 0xF0100010;
    private static final int FRAME_TOP = 0x505000FF;
    private static final int FRAME_BOTTOM = 0x5028007F;

    /** A frosted panel: flat dark fill, a gradient border that catches the light at the top. */
    private static void frame(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        ctx.fill(x, y, x + w, y + h, FRAME_BG);
        ctx.fillGradient(x, y + 1, x + 1, y + h - 1, FRAME_TOP, FRAME_BOTTOM);
        ctx.fillGradient(x + w - 1, y + 1, x + w, y + h - 1, FRAME_TOP, FRAME_BOTTOM);
        ctx.fill(x, y, x + w, y + 1, FRAME_TOP);
        ctx.fill(x, y + h - 1, x + w, y + h, FRAME_BOTTOM);
    }

    /** Orientation properties — when only these differ, the fix is a rotation, not a re-place. */
    private static final Set<String> DIR_PROPS = Set.of("facing", "rotation", "axis", "orientation");

    /** Desired sign text per cell, memoized so it is not parsed again every frame. */
    private static final Map<String, SignTextDiff.Face[]> SIGN_WANT = new ConcurrentHashMap<>();
    private static final SignTextDiff.Face[] NO_SIGN = new SignTextDiff.Face[0];

    /**
     * Set when the readout was already painted inside the panel; {@link #render} reads and clears
     * it so the standalone card does not also paint.
     */
    static boolean drawnInPanel;

    private static final int SIGN_GAP = 4;
    private static final int COL_GAP = 16;

    /** Overlay-proper padding: inset on the left, a snug pad on the right. */
    private static final int STANDALONE_INSET = 7;
    private static final int STANDALONE_PAD = 5;

    private LookAtInfoHud() {}

    /** One piece of coloured text within a content line. */
    private record Span(String text, int color) {}

    /** One content line; {@code icon} is the item render when the row names a block. */
    private record Line(ItemStack icon, List<Span> spans) {}

    /** What the probe decided — the lines to show and, for sign rows, the desired sign faces. */
    record Readout(int accent, List<Line> lines, SignTextDiff.Face[] signs) {}

    /** A schematic cell found under a world block. */
    private record Located(LoadedSchematic loaded, int lx, int ly, int lz, BlockStateRef ref) {}

    /**
     * Draws the standalone card unless the panel already painted the readout this frame.
     *
     * @param ctx  graphics
     */
    public static void render(GuiGraphicsExtractor ctx) {
        if (OverlayMute.muted()) return;
        // Always reset after reading to keep the flag bounded to one frame.
        boolean consumed = drawnInPanel;
        drawnInPanel = false;
        if (consumed) return;
        Minecraft mc = Minecraft.getInstance();
        Readout readout = probe();
        if (readout == null) return;
        drawStandalone(ctx, mc, readout);
    }

    /**
     * What the probe found, shared by the panel ({@link InfoSpinePanel}) and the standalone card
     * ({@link #render}).
     *
     * @return  the readout, or {@code null} when disabled, nothing is hit, or there is nothing to report
     */
    static Readout probe() {
        if (!ConfigManager.get().lookAtInfo) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        Level level = mc.level;
        String dim = level.dimension().identifier().toString();

        // Ray from the camera along the view direction — the crosshair, not the mouse cursor.
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        Vec3 dir = mc.player.getViewVector(1.0F).normalize();
        BlockPos target = raycast(level, dim, eye, dir);
        if (target == null) return null;

        return describe(level, dim, target);
    }

    /**
     * Steps along the ray cell by cell (3D DDA) until it meets something it should describe — a real
     * block, or a schematic cell that should not be air — or runs out of range.
     */
    private static BlockPos raycast(Level level, String dim, Vec3 eye, Vec3 dir) {
        // The walk starts in the eye's own cell and steps before it tests, so the cell holding the
        // camera is never reported.
        int x = Mth.floor(eye.x), y = Mth.floor(eye.y), z = Mth.floor(eye.z);
        double dx = dir.x, dy = dir.y, dz = dir.z;
        // For a zero component the step sign does not matter, because that axis's boundary
        // distance is infinite and is never the nearest.
        int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        // Parametric distance to the next voxel boundary along each axis (∞ when parallel to it).
        double tMaxX = boundary(eye.x, x, dx), tMaxY = boundary(eye.y, y, dy), tMaxZ = boundary(eye.z, z, dz);
        double tDeltaX = dx != 0 ? Math.abs(1.0 / dx) : Double.POSITIVE_INFINITY;
        double tDeltaY = dy != 0 ? Math.abs(1.0 / dy) : Double.POSITIVE_INFINITY;
        double tDeltaZ = dz != 0 ? Math.abs(1.0 / dz) : Double.POSITIVE_INFINITY;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double t = 0;
        // The guard ends the loop even if t never grows past MAX_DIST.
        for (int guard = 0; guard < 256 && t <= MAX_DIST; guard++) {
            // Advance to whichever boundary is nearest — that is the next cell the ray enters.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) { x += stepX; t = tMaxX; tMaxX += tDeltaX; }
            else if (tMaxY <= tMaxZ) { y += stepY; t = tMaxY; tMaxY += tDeltaY; }
            else { z += stepZ; t = tMaxZ; tMaxZ += tDeltaZ; }
            // A cell entered beyond range is not tested, even though the loop condition allowed
            // one more step.
            if (t > MAX_DIST) break;
            pos.set(x, y, z);
            if (!level.getBlockState(pos).isAir()) return pos.immutable();
            Located loc = locate(dim, pos);
            // A non-air schematic cell stops the ray even where the world is air, so a missing
            // block can be aimed at in thin air.
            if (loc != null && !loc.ref().isAir()) return pos.immutable();
        }
        return null;
    }

    /**
     * Ray parameter to the first boundary crossed along one axis. With origin 3.25 in voxel 3 and
     * d = 0.5, the next plane is 4, giving (4 - 3.25) / 0.5 = 1.5. With d = -0.5, the plane is 3,
     * giving 0.5.
     */
    private static double boundary(double origin, int voxel, double d) {
        if (d == 0) return Double.POSITIVE_INFINITY;          // parallel to this axis — never crosses
        double next = d > 0 ? voxel + 1 : voxel;
        return (next - origin) / d;
    }

    /**
     * The schematic cell under a world block. An air cell counts too: it means "must place nothing
     * here" (the extra block case).
     *
     * @param dim  dimension the world block belongs to
     * @param pos  world block position
     * @return     the first visible schematic's non-air cell under {@code pos}, else the first air
     *             cell; {@code null} when the block lies outside every visible footprint
     */
    private static Located locate(String dim, BlockPos pos) {
        Located airCover = null;
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            String d = loaded.dimension();
            // A schematic with no dimension matches every dimension.
            if (d != null && !d.equals(dim)) continue;

            Placement p = loaded.placement();
            Schematic s = loaded.schematic();
            // Height is taken straight from the origin because rotation and flip act only on the
            // XZ plane.
            int y = pos.getY() - p.originY;
            if (y < 0 || y >= s.height()) continue;
            FootprintTransform.XZ local = FootprintTransform.inverse(
                    p.rotation, p.flipped, s.width(), s.length(),
                    pos.getX() - p.originX, pos.getZ() - p.originZ);
            int lx = local.x(), lz = local.z();
            // The inverse transform can land outside the footprint; such cells belong to no
            // schematic.
            if (lx < 0 || lx >= s.width() || lz < 0 || lz >= s.length()) continue;

            Located here = new Located(loaded, lx, y, lz, s.blocks().get(lx, y, lz));
            // Where schematics overlap, the first non-air cell in SchematicManager.all() order
            // wins over any air cell.
            if (!here.ref().isAir()) return here;
            if (airCover == null) airCover = here;     // kept unless another schematic has a block here
        }
        return airCover;
    }

    /**
     * Turns the looked-at world block + its schematic cell into what a player wants to read: what is
     * missing here, what to place, what to break, and the right block in the wrong state.
     */
    private static Readout describe(Level level, String dim, BlockPos pos) {
        Located loc = locate(dim, pos);
        if (loc == null) return null;                 // outside every schematic's footprint — not ours

        BlockState worldState = level.getBlockState(pos);
        boolean worldAir = worldState.isAir();
        BlockStateRef source = loc.ref();
        Placement p = loc.loaded().placement();
        // Turns the placement's rotation and flip into the game's transforms, so the stored state
        // can be compared in world orientation.
        Rotation vRot = PlacementTransform.vanillaRotation(p.rotation);
        Mirror vMir = PlacementTransform.vanillaMirror(p.flipped);

        if (source.isAir()) {
            // Extra block — the build wants NOTHING here.
            if (worldAir) return null;
            List<Line> lines = new ArrayList<>();
            lines.add(title("Extra block", PURPLE));
            lines.add(blockLine(WorldBlockStateReader.toRef(worldState), "Remove ", RED));
            lines.add(textLine("Should be empty", GRAY));
            return new Readout(PURPLE, lines, null);
        }

        // The expected state is derived only for non-air cells; the extra-block branch above never
        // needs it.
        BlockStateRef expected = PlacementTransform.expectedState(source, vRot, vMir);
        if (worldAir) {
            List<Line> lines = new ArrayList<>();
            lines.add(title("Missing block", BLUE));
            lines.add(blockLine(expected, "Place ", WANT));
            Line hint = orientationHint(expected);
            if (hint != null) lines.add(hint);   // "facing north" — the orientation is half the data
            return new Readout(BLUE, lines, null);
        }

        BlockStateRef actual = WorldBlockStateReader.toRef(worldState);
        // The category comes from the scanner's verdict, not from comparing actual with expected
        // here. Then a looked-at block reads the same as the diff.
        CellStatus st = DiffScanner.verdict(
                loc.loaded(), source, worldState, vRot, vMir, loc.lx(), loc.ly(), loc.lz());

        if (st == CellStatus.CORRECT) {
            // The right block. The only misread left is block entity content — a sign whose text
            // is wrong.
            return signMismatch(level, pos, loc, worldState);
        }

        if (st == CellStatus.WRONG_STATE) {
            // A WRONG_STATE verdict can come with no differing keys. The title then falls back to
            // "Wrong state" and no property rows follow.
            Set<String> diff = differingKeys(actual, expected);
            List<Line> lines = new ArrayList<>();
            lines.add(title(wrongStateTitle(diff), AMBER));
            // The block name first, then each differing property: current → desired.
            lines.add(blockLine(actual, null, WHITE));
            for (String k : diff) {
                lines.add(new Line(null, List.of(
                        new Span(pretty(k) + ":  ", GRAY),
                        new Span(pretty(orDash(actual.properties().get(k))), HAVE),
                        new Span("  →  ", GRAY),
                        new Span(pretty(orDash(expected.properties().get(k))), WANT))));
            }
            return new Readout(AMBER, lines, null);
        }

        // Any other verdict — a different block is there.
        List<Line> lines = new ArrayList<>();
        lines.add(title("Wrong block", RED));
        lines.add(blockLine(expected, "Should be ", WANT));
        lines.add(blockLine(actual, "Currently ", HAVE));
        return new Readout(RED, lines, null);
    }

    /**
     * Wrong sign text — the block is the right one, its text is not. Returns {@code null} when the
     * block is not a sign, when the build has no text for it, or when the sign already reads exactly
     * like the build asks.
     */
    private static Readout signMismatch(Level level, BlockPos pos, Located loc, BlockState worldState) {
        if (!(worldState.getBlock() instanceof SignBlock)) return null;
        SignTextDiff.Face[] want = desiredSignText(loc, level);
        if (want == null) return null;                            // this sign's text is not part of the build
        SignTextDiff.Face[] have = SignTextDiff.world(level, pos);
        // When no world text can be read, that counts as a mismatch, and the desired text is
        // shown.
        if (have != null && SignTextDiff.equal(want, have)) return null;
        // Title first, then the block; the desired sign text columns follow.
        List<Line> lines = new ArrayList<>();
        lines.add(title("Wrong sign text", AMBER));
        lines.add(blockLine(WorldBlockStateReader.toRef(worldState), null, WHITE));
        // A non-null signs array is what makes the layout add the sign columns.
        return new Readout(AMBER, lines, want);
    }

    /** The text the build wants on this sign, parsed once per cell and cached. */
    private static SignTextDiff.Face[] desiredSignText(Located loc, Level level) {
        // The key includes the schematic id as well as local coordinates, so the same cell in two
        // schematics is cached apart.
        String key = loc.loaded().id() + ":" + loc.lx() + ":" + loc.ly() + ":" + loc.lz();
        // ConcurrentHashMap stores no mapping when the function returns null. Storing the NO_SIGN
        // marker lets "no text" be remembered too, instead of parsed every frame.
        SignTextDiff.Face[] cached = SIGN_WANT.computeIfAbsent(key, k -> {
            SignTextDiff.Face[] d = SignTextDiff.desired(
                    loc.loaded().schematic(), loc.lx(), loc.ly(), loc.lz(), level.registryAccess());
            return d == null ? NO_SIGN : d;
        });
        // This is an identity check against the marker. An empty array from the parser would not
        // be the same object.
        return cached == NO_SIGN ? null : cached;
    }

    /** Single-span line helpers. */
    private static Line title(String text, int color) { return new Line(null, List.of(new Span(text, color))); }
    private static Line textLine(String text, int color) { return new Line(null, List.of(new Span(text, color))); }

    /** One row naming a block: its icon, an optional {@code label}, then the block's name in
     *  {@code nameColor}. */
    private static Line blockLine(BlockStateRef ref, String label, int nameColor) {
        ItemStack icon = BlockIcons.stackFor(ref.id());
        String name = BlockIcons.displayName(ref.id(), icon);
        List<Span> spans = new ArrayList<>();
        if (label != null) spans.add(new Span(label, GRAY));
        spans.add(new Span(name, nameColor));
        // No resolvable item → no icon slot.
        return new Line(icon.isEmpty() ? null : icon, spans);
    }

    /** A "facing north" hint for placements where orientation is part of the block's identity. */
    private static Line orientationHint(BlockStateRef ref) {
        // Only the first matching direction property is shown, even if the state has several.
        for (String k : DIR_PROPS) {
            String v = ref.properties().get(k);
            if (v != null) {
                return new Line(null, List.of(
                        new Span(pretty(k) + " ", GRAY),
                        new Span(pretty(v), WANT)));
            }
        }
        return null;
    }

    /** Property keys whose values differ between the two states — the things worth naming. */
    private static Set<String> differingKeys(BlockStateRef a, BlockStateRef b) {
        // Keys come from both states, so a property present on only one side counts, and its
        // missing value shows as a dash. Actual's keys come first, then those only the expected
        // state has.
        Set<String> keys = new LinkedHashSet<>(a.properties().keySet());
        keys.addAll(b.properties().keySet());
        keys.removeIf(k -> Objects.equals(a.properties().get(k), b.properties().get(k)));
        return keys;
    }

    /** A pure rotation reads as a direction fix, not as a generic state mismatch. */
    private static String wrongStateTitle(Set<String> diff) {
        // containsAll is true for an empty set, so the isEmpty check keeps an empty diff from
        // reading as a direction fix.
        return !diff.isEmpty() && DIR_PROPS.containsAll(diff) ? "Wrong direction" : "Wrong state";
    }

    private static String orDash(String v) { return v == null ? "—" : v; }

    /** {@code facing} → {@code Facing}, {@code stone_slab} → {@code Stone Slab} — for display only. */
    private static String pretty(String s) {
        if (s == null || s.isEmpty()) return s;
        StringBuilder sb = new StringBuilder();
        // Empty parts from doubled or edge underscores are skipped. An input made only of
        // underscores comes back unchanged.
        for (String part : s.split("_")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.length() == 0 ? s : sb.toString();
    }

    /**
     * The probe's own framed card, centered at the top of the screen. A 2px accent bar on the left
     * keys the eye to the verdict. The card is sized to its content, then the content is painted.
     *
     * @param ctx     graphics
     * @param mc      client (for the font and the window)
     * @param readout what to show
     */
    private static void drawStandalone(GuiGraphicsExtractor ctx, Minecraft mc, Readout readout) {
        Font font = mc.font;
        int contentW = contentWidth(font, readout);
        int contentH = contentHeight(font, readout);
        // The horizontal padding is the inset plus the right pad. The vertical pad of 5 matches
        // the content offset y + 5 below, so top and bottom are equal.
        int panelW = STANDALONE_INSET + contentW + STANDALONE_PAD;
        int panelH = 5 + contentH + 5;
        int x = (mc.getWindow().getGuiScaledWidth() - panelW) / 2;  // centered horizontally
        int y = 6;
        frame(ctx, x, y, panelW, panelH);
        // The 2px accent bar is painted over the frame's left border.
        ctx.fill(x, y, x + 2, y + panelH, readout.accent());
        paintContent(ctx, font, readout, x + STANDALONE_INSET, y + 5);
    }

    /** Width the readout's content needs — text rows, icon rows, and the sign columns, whichever wins. */
    static int contentWidth(Font font, Readout readout) {
        int w = 0;
        for (Line ln : readout.lines()) {
            // 20 is the icon slot (16px item plus a gap). It must match the tx += 20 in
            // paintContent.
            int lw = ln.icon() != null ? 20 : 0;
            for (Span sp : ln.spans()) lw += font.width(sp.text());
            w = Math.max(w, lw);
        }
        // columns() builds fresh objects on every call, so widths set here are used only inside
        // this method.
        Column[] cols = readout.signs() == null ? null : columns(readout.signs());
        if (cols != null) {
            int rows = 0;
            // All columns share the tallest column's row count, so their lines stay aligned.
            for (Column c : cols) rows = Math.max(rows, c.used);
            int gw = 0;
            for (int i = 0; i < cols.length; i++) {
                cols[i].width = colWidth(font, cols[i], rows);
                // The 16px gap between columns must match the cx step in paintContent, or the
                // measured and drawn widths differ.
                gw += cols[i].width + (i > 0 ? COL_GAP : 0);
            }
            w = Math.max(w, gw);
        }
        return w;
    }

    /** Height of the readout's content block (no panel padding). */
    static int contentHeight(Font font, Readout readout) {
        List<Line> lines = readout.lines();
        int h = 0;
        for (int i = 0; i < lines.size(); i++) h += lineHeight(lines.get(i), i);
        Column[] cols = readout.signs() == null ? null : columns(readout.signs());
        if (cols != null) {
            int rows = 0;
            for (Column c : cols) rows = Math.max(rows, c.used);
            // A 4px gap, then one header row plus the line rows, each font.lineHeight + 2. With a
            // font height of 9 and 3 rows that is 4 + 4 × 11 = 48.
            h += SIGN_GAP + (rows + 1) * (font.lineHeight + 2);
        }
        return h;
    }

    /** Height of one content row — the title (first line) a touch taller than evidence rows. */
    private static int lineHeight(Line ln, int index) {
        // An icon row is 18 high whatever its index, so a title carrying an icon does not get the
        // 13.
        if (ln.icon() != null) return 18;      // item icon căn giữa tự nhiên
        return index == 0 ? 13 : 11;           // title dư nhẹ; evidence sít lại cho gọn card
    }

    /** Paints the readout's lines and sign columns at a top-left content origin — shared by the
     *  standalone card and the panel. */
    static void paintContent(GuiGraphicsExtractor ctx, Font font, Readout readout, int contentX, int contentY) {
        int cy = contentY;
        List<Line> lines = readout.lines();
        for (int i = 0; i < lines.size(); i++) {
            Line ln = lines.get(i);
            int lh = lineHeight(ln, i);
            int tx = contentX;
            if (ln.icon() != null) {
                ctx.item(ln.icon(), tx, cy + (lh - 16) / 2);   // căn giữa theo chiều dọc của dòng
                tx += 20;
            }
            // The text is centred vertically in its row. A 13px title with a font height of 9
            // starts 2px down.
            int ty = cy + (lh - font.lineHeight) / 2;
            int sx = tx;
            for (Span sp : ln.spans()) {
                ctx.text(font, sp.text(), sx, ty, sp.color(), true);
                sx += font.width(sp.text());
            }
            cy += lh;
        }
        Column[] cols = readout.signs() == null ? null : columns(readout.signs());
        if (cols != null) {
            int rows = 0;
            for (Column c : cols) rows = Math.max(rows, c.used);
            // Widths are recomputed because these Column objects are new, not the ones measured in
            // contentWidth.
            for (Column c : cols) c.width = colWidth(font, c, rows);
            int rowH = font.lineHeight + 2;
            cy += SIGN_GAP;
            int cx = contentX;
            for (Column c : cols) {
                ctx.text(font, c.header, cx, cy, GRAY, true);
                for (int i = 0; i < rows; i++) {
                    String s = c.lines[i];
                    // A blank line still takes its row, so later lines keep their position.
                    if (s != null && !s.isBlank()) ctx.text(font, s, cx, cy + (i + 1) * rowH, WANT, true);
                }
                cx += c.width + COL_GAP;
            }
        }
    }

    /** One sign column: a small header ("Front" / "Back", dye, glowing) over its own line list. */
    private static final class Column {
        final String header;
        final String[] lines;
        /**
         * For lines "a", "", "b", "" this is 3; trailing blanks do not add rows.
         */
        final int used;        // rows up to and including the last non-blank line
        int width;
        Column(String header, String[] lines, int used) { this.header = header; this.lines = lines; this.used = used; }
    }

    /** Front then back, only the faces that carry content — an empty face earns no column. */
    private static Column[] columns(SignTextDiff.Face[] faces) {
        List<Column> out = new ArrayList<>();
        // Index 0 is read as the front face and 1 as the back.
        if (SignTextDiff.hasContent(faces[0])) out.add(column("Front", faces[0]));
        if (SignTextDiff.hasContent(faces[1])) out.add(column("Back", faces[1]));
        return out.toArray(new Column[0]);
    }

    private static Column column(String name, SignTextDiff.Face f) {
        StringBuilder header = new StringBuilder(name);
        // Black and null dyes are left out of the header; any other dye is named.
        if (f.color() != null && !f.color().equals("black")) header.append("  ").append(pretty(f.color()));
        if (f.glowing()) header.append("  glowing");
        int used = 0;
        // Exactly four lines per face are read.
        for (int i = 0; i < 4; i++) {
            if (f.lines()[i] != null && !f.lines()[i].isBlank()) used = i + 1;
        }
        return new Column(header.toString(), f.lines(), used);
    }

    private static int colWidth(Font font, Column c, int rows) {
        int w = font.width(c.header);
        for (int i = 0; i < rows; i++) if (c.lines[i] != null) w = Math.max(w, font.width(c.lines[i]));
        return w;
    }
}
