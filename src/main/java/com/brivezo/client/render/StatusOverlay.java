package com.brivezo.client.render;

import com.brivezo.client.PerformanceGuardian;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.config.StatusDisplay;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.Overlaps;
import com.brivezo.schematic.compare.SchematicDiff;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Diff overlay: marks every wrong/extra cell of a visible loaded schematic in the world, styled by the
 * configured {@link StatusDisplay}.
 *
 * <p>Cost model: the overlay scans only a radius around the player and rebuilds the mark list lazily —
 * only when something that can change it (a player move between 8-block cells, a diff generation bump,
 * a slice change, a detail-tier change) happens, under a version counter. Steady-state frames reuse one
 * cached snapshot.
 */
public final class StatusOverlay {

    /** How far outside a schematic's bounds (blocks) still counts as "inside" it. */
    private static final int INSIDE_MARGIN = 2;
    /** Inflate each mark so it never z-fights the block face it sits on. */
    private static final double EXPAND = 0.003;
    /**
     * These are 24-bit RGB values; the alpha byte is ORed in at render time.
     */
    private static final int AMBER = 0xE0B040;   // wrong_state
    private static final int RED = 0xD24C4C;     // wrong_block
    private static final int PURPLE = 0xB04CE0;  // extra


    record Snapshot(List<Mark> marks, int bakeX, int bakeY, int bakeZ, long version) {
        boolean isEmpty() {
            return marks.isEmpty();
        }
    }

    /**
     * The whole snapshot is replaced, never mutated, so a reader always sees marks, bake position
     * and version that belong together.
     */
    private static volatile Snapshot snapshot = new Snapshot(List.of(), 0, 0, 0, 0);
    /** Bumped on every new snapshot. */
    private static long versionCounter;
    /** Signature of the inputs the snapshot was built for; a match means nothing changed: skip the rebuild. */
    private static long lastSignature = Long.MIN_VALUE;
    /** Tick counter for the rebuild throttle. */
    private static int tickCounter;
    /**
     * Integer.MIN_VALUE means never built, so the first rebuild is not throttled.
     */
    private static int lastBuildTick = Integer.MIN_VALUE;
    /**
     * Dashed and dotted marks draw their pattern only within this distance of the camera; farther they draw
     * as solid outlines. Never changes which cells are marked.
     */
    private static final int PATTERN_DISTANCE = 24;
    /**
     * 24 * 24 = 576, compared against the squared distance from the camera to the cell centre.
     */
    private static final long PATTERN_DISTANCE_SQ = (long) PATTERN_DISTANCE * PATTERN_DISTANCE;

    private StatusOverlay() {
    }

    /** The current mark snapshot. */
    static Snapshot snapshot() {
        return snapshot;
    }

    /** Edge style of a mark. */
    enum Pattern {
        SOLID, DASHED, DOTTED
    }

    /** One marked cell, already in world space, with its colour + pattern ready to draw. */
    record Mark(int x, int y, int z, int rgb, Pattern pattern) {
    }

    /* ---------------------------------------------------------------------------------------------
     * Snapshot maintenance — periodic (client tick). Cheap when nothing to do; rebuilds the mark list
     * only when its inputs changed.
     * ------------------------------------------------------------------------------------------- */

    public static void tick(Minecraft mc) {
        tickCounter++;
        StatusDisplay mode = ConfigManager.get().statusDisplay;
        if (mode == StatusDisplay.OFF || mc.level == null || mc.player == null) {
            // Disabled or no world: clear the snapshot and forget the signature, so re-enabling rebuilds
            if (!snapshot.isEmpty()) snapshot = new Snapshot(List.of(), 0, 0, 0, versionCounter += 1);
            lastSignature = Long.MIN_VALUE;
            return;
        }
        String dim = mc.level.dimension().identifier().toString();
        BlockPos pp = mc.player.blockPosition();
        int tier = PerformanceGuardian.detailTier();
        // Fingerprint of everything the mark list depends on: the dimension, the guardian's detail tier,
        // the player's coarse cell (3-bit = 8-block), and each visible schematic's diff generation and slice
        long sig = 1469598103934665603L;
        // FNV-style mixing with the 64-bit FNV offset basis and prime. Every input is folded in
        // with a multiply, then an XOR.
        sig = (sig * 1099511628211L) ^ dim.hashCode();
        sig = (sig * 1099511628211L) ^ tier;
        // The arithmetic shift floors: x from -8..-1 gives cell -1, and 0..7 gives cell 0. Moves
        // within a cell never trigger a rebuild.
        sig = (sig * 1099511628211L) ^ (pp.getX() >> 3);
        // The Y and Z cells are shifted into higher bits so the same value on different axes mixes
        // differently.
        sig = (sig * 1099511628211L) ^ ((long) (pp.getY() >> 3) << 21);
        sig = (sig * 1099511628211L) ^ ((long) (pp.getZ() >> 3) << 42);
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible() || !appliesTo(loaded, dim)) {
                continue;
            }
            // The id is spread by a multiplicative constant, and the diff generation is added, so
            // a new diff alters the signature.
            sig = (sig * 1099511628211L) ^ (loaded.id() * 2654435761L + DiffCache.get(loaded).generation());
            // The slice isn't part of the diff generation: changing it must rebuild too
            if (loaded.sliceEnabled()) {
                // The level is shifted 16 bits so it does not collide with the thickness in the
                // low bits.
                sig = (sig * 1099511628211L) ^ (loaded.sliceAxis().ordinal() * 2654435761L
                        + ((long) loaded.sliceLevel() << 16) + loaded.sliceThickness());
            }
        }
        if (sig == lastSignature) {
            return;
        }
        // Rebuild at most every other tick; the signature isn't stored on a skip, so the rebuild is retried
        if (lastBuildTick != Integer.MIN_VALUE && tickCounter - lastBuildTick < 2) {
            return;
        }
        lastSignature = sig;
        lastBuildTick = tickCounter;
        snapshot = new Snapshot(build(dim, pp, tier), pp.getX(), pp.getY(), pp.getZ(), ++versionCounter);
    }

    /** Scan the player's neighbourhood across every visible, same-dimension schematic; collect marks. */
    private static List<Mark> build(String dim, BlockPos pp, int tier) {
        BuildprintConfig cfg = ConfigManager.get();
        // The guardian's detail scale shrinks both the mark cap and the scan radius
        double scale = PerformanceGuardian.detailScale();
        // At least 1, because PriorityQueue rejects an initial capacity below 1. For example, a
        // cap of 2000 at scale 0.5 gives 1000.
        int totalCap = Math.max(1, (int) (cfg.overlayMaxMarks * scale));
        int insideR = cfg.overlayInsideRadius;
        int outsideR = cfg.overlayOutsideRadius;
        int px = pp.getX(), py = pp.getY(), pz = pp.getZ();
        /* Keep the nearest marks when the cap binds: the queue holds the farthest retained mark at its head,
           so a closer mark replaces it. */
        PriorityQueue<Ranked> nearest = new PriorityQueue<>(totalCap,
                (a, b) -> Long.compare(b.distSq, a.distSq));

        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible() || !appliesTo(loaded, dim)) {
                continue;
            }
            SchematicDiff diff = DiffCache.get(loaded);
            Placement p = loaded.placement();
            // Scan radius depends on whether the player is inside this schematic's bounds
            DiffScanner.WorldBounds wb = DiffScanner.worldBounds(loaded);
            int w = loaded.schematic().width();
            int l = loaded.schematic().length();
            // Truncated toward zero: a radius of 48 at scale 0.5 becomes 24.
            int r = (int) ((insideBounds(wb, pp) ? insideR : outsideR) * scale);
            // With a slice enabled, only cells inside the axis band are marked
            boolean slice = loaded.sliceEnabled();
            SliceAxis sliceAxis = loaded.sliceAxis();
            int sliceLo = loaded.sliceLevel();
            // The band is half-open, [level, level + thickness), so a thickness of 0 marks
            // nothing.
            int sliceHi = sliceLo + loaded.sliceThickness();
            diff.forEachMarked((x, y, z, st) -> {
                // Schematic-local → rotated/flipped footprint → world
                FootprintTransform.XZ f = FootprintTransform.apply(p.rotation, p.flipped, w, l,
                        x, z);
                if (slice) {
                    int coord = switch (sliceAxis) {
                        case Y -> y;
                        // X and Z slices test footprint coordinates after rotation and flip, not
                        // the raw schematic ones; Y is unaffected.
                        case X -> f.x();
                        case Z -> f.z();
                    };
                    if (coord < sliceLo || coord >= sliceHi) return true;
                }
                int wx = p.originX + f.x();
                int wy = p.originY + y;
                int wz = p.originZ + f.z();
                // This is a cube test per axis, not a sphere, so cells in the cube's corners still
                // count.
                if (Math.abs(wx - px) > r || Math.abs(wy - py) > r || Math.abs(wz - pz) > r) {
                    return true; // outside the scan radius
                }
                // An extra block that another visible schematic wants here is not marked
                if (st == CellStatus.EXTRA && Overlaps.wantedByOther(loaded, wx, wy, wz, dim)) {
                    return true;
                }
                int rgb = colorFor(st);
                if (rgb < 0) return true; // status without a mark
                // Long so that squaring large offsets cannot overflow int.
                long dx = wx - px, dy = wy - py, dz = wz - pz;
                long distSq = dx * dx + dy * dy + dz * dz;
                if (nearest.size() >= totalCap) {
                    // The head is the farthest retained mark. A mark at equal distance does not
                    // displace it.
                    if (nearest.peek().distSq <= distSq) return true;
                    nearest.poll();
                }
                nearest.add(new Ranked(new Mark(wx, wy, wz, rgb, patternFor(st)), distSq));
                return true;
            });
        }
        List<Mark> out = new ArrayList<>(nearest.size());
        // PriorityQueue iteration is heap order, not sorted by distance.
        for (Ranked r : nearest) out.add(r.mark);
        // The result is immutable, so the shared snapshot cannot be altered by a reader.
        return List.copyOf(out);
    }

    private record Ranked(Mark mark, long distSq) {
    }

    /* ---------------------------------------------------------------------------------------------
     * Rendering — in-world lines and boxes via the gizmo system.
     * ------------------------------------------------------------------------------------------- */

    public static void render(LevelRenderer levelRenderer) {
        StatusDisplay mode = ConfigManager.get().statusDisplay;
        if (mode == StatusDisplay.OFF) {
            return;
        }
        List<Mark> marks = snapshot.marks();
        if (marks.isEmpty()) {
            return;
        }
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        float width = ConfigManager.get().overlayBorderWidth;
        int alpha = alphaFor(mode);
        // In TINT mode a fill alpha of 0 also skips the borders. Only an opacity of 0 or less
        // reaches 0 here.
        if (alpha == 0) return; // opacity 0 = nothing to draw

        try (Gizmos.TemporaryCollection scope = levelRenderer.collectPerFrameRenderThreadGizmos()) {
            for (Mark m : marks) {
                // The box is expanded on every side, so it is 1.006 blocks wide.
                AABB box = new AABB(m.x - EXPAND, m.y - EXPAND, m.z - EXPAND,
                        m.x + 1 + EXPAND, m.y + 1 + EXPAND, m.z + 1 + EXPAND);
                // This is safe because the mark colours fit in 24 bits and never set the alpha
                // byte.
                int argb = alpha << 24 | m.rgb();
                if (mode == StatusDisplay.TINT) {
                    // Filled box whose border takes the outline mode's alpha
                    Gizmos.cuboid(box, GizmoStyle.strokeAndFill(
                            alphaFor(StatusDisplay.OUTLINE) << 24 | m.rgb(), 2, argb)).setAlwaysOnTop();
                    continue;
                }
                double dx = m.x + 0.5 - cam.x;
                double dy = m.y + 0.5 - cam.y;
                double dz = m.z + 0.5 - cam.z;
                // The distance is measured to the cell centre. TINT marks never get here, so they
                // are never patterned.
                if (m.pattern() != Pattern.SOLID && dx * dx + dy * dy + dz * dz <= PATTERN_DISTANCE_SQ) {
                    drawPattern(box, argb, m.pattern(), width);
                    continue;
                }
                Gizmos.cuboid(box, GizmoStyle.stroke(argb, width)).setAlwaysOnTop();
            }
        }
    }

    /** Draws the box's 12 edges as dashed or dotted segments. */
    private static void drawPattern(AABB b, int argb, Pattern pattern, float width) {
        double[][] spans = pattern == Pattern.DOTTED ? DOT_SPANS : DASH_SPANS;
        for (int[] e : EDGES) {
            Vec3 a = corner(b, e[0]);
            Vec3 c = corner(b, e[1]);
            for (double[] s : spans) {
                Gizmos.line(lerp(a, c, s[0]), lerp(a, c, s[1]), argb, width).setAlwaysOnTop();
            }
        }
    }

    private static Vec3 lerp(Vec3 a, Vec3 c, double t) {
        return new Vec3(a.x + (c.x - a.x) * t, a.y + (c.y - a.y) * t, a.z + (c.z - a.z) * t);
    }

    private static Vec3 corner(AABB b, int i) {
        // Bit 0 picks X, bit 1 picks Y and bit 2 picks Z. Each EDGES pair differs in exactly one
        // bit, which is the axis of that edge.
        return new Vec3((i & 1) == 0 ? b.minX : b.maxX,
                (i & 2) == 0 ? b.minY : b.maxY,
                (i & 4) == 0 ? b.minZ : b.maxZ);
    }

    private static final int[][] EDGES = {
            {0, 1}, {2, 3}, {4, 5}, {6, 7}, // X edges
            {0, 2}, {1, 3}, {4, 6}, {5, 7}, // Y edges
            {0, 4}, {1, 5}, {2, 6}, {3, 7}  // Z edges
    };
    /**
     * Spans are fractions along an edge. Both ends are drawn, so corners stay visible. Dashes are
     * 0.22 long with 0.17 gaps; dots are 0.12 long with gaps of about 0.17.
     */
    private static final double[][] DASH_SPANS = {{0.0, 0.22}, {0.39, 0.61}, {0.78, 1.0}};
    private static final double[][] DOT_SPANS = {{0.0, 0.12}, {0.29, 0.41}, {0.59, 0.71}, {0.88, 1.0}};
    static final double[][] SOLID_SPANS = {{0.0, 1.0}};

    static double[][] spansFor(Pattern p) {
        return switch (p) {
            case SOLID -> SOLID_SPANS;
            case DASHED -> DASH_SPANS;
            case DOTTED -> DOT_SPANS;
        };
    }

    /**
     * The mode's base alpha scaled by the opacity setting (a percentage), clamped to 0..255.
     */
    static int alphaFor(StatusDisplay mode) {
        int base = mode == StatusDisplay.TINT ? TINT_ALPHA : 0xFF;
        // Integer division truncates. At 50% opacity, outline alpha is 127 and tint alpha is 51.
        // Values above 100% clamp at 255.
        return Math.max(0, Math.min(255, base * ConfigManager.get().overlayOpacity / 100));
    }

    /** Base alpha of TINT fills: 40% of 255. */
    private static final int TINT_ALPHA = (255 * 40) / 100;

    /* ---------------------------------------------------------------------------------------------
     * Colour & pattern mapping.
     * ------------------------------------------------------------------------------------------- */

    /** The mark colour for a status, or -1 when the status is not marked. */
    private static int colorFor(CellStatus st) {
        return switch (st) {
            case WRONG_STATE -> AMBER;
            case WRONG_BLOCK -> RED;
            case EXTRA -> PURPLE;
            default -> -1;
        };
    }

    /** Which pattern a status draws. */
    private static Pattern patternFor(CellStatus st) {
        return switch (st) {
            case WRONG_STATE -> Pattern.DASHED;
            case EXTRA -> Pattern.DOTTED;
            default -> Pattern.SOLID;
        };
    }

    /** A schematic without a dimension applies to every dimension. */
    private static boolean appliesTo(LoadedSchematic loaded, String dim) {
        String d = loaded.dimension();
        // An exact string match against the dimension identifier.
        return d == null || d.equals(dim);
    }

    private static boolean insideBounds(DiffScanner.WorldBounds wb, BlockPos p) {
        // Inclusive with a 2-block margin: bounds 0..9 count as inside from -2 to 11.
        return p.getX() >= wb.minX() - INSIDE_MARGIN && p.getX() <= wb.maxX() + INSIDE_MARGIN
                && p.getY() >= wb.minY() - INSIDE_MARGIN && p.getY() <= wb.maxY() + INSIDE_MARGIN
                && p.getZ() >= wb.minZ() - INSIDE_MARGIN && p.getZ() <= wb.maxZ() + INSIDE_MARGIN;
    }
}
