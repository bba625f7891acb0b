package com.brivezo.client.render;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffScanner;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Shared view state. Resolves which placed schematic is "focused" (the one the show / slice
 * shortcuts act on) and drives its show filter and slice level.
 */
public final class ViewSettings {

    /** Focus fallback when the player is outside every placement: where last they were inside. */
    private static volatile int stickyId = -1;

    private ViewSettings() {}

    /** Record an explicitly-chosen focus. */
    public static void setFocused(int id) {
        // tick() and focused() both prefer the schematic the player stands in, so this choice only
        // takes effect while the player is outside every placement.
        stickyId = id;
    }

    /** Per-tick bookkeeping: remember the schematic the player is currently standing in. */
    public static void tick() {
        // Leaving a placement keeps the last id, so focus stays on it after the player steps out.
        LoadedSchematic inside = containing();
        if (inside != null) {
            stickyId = inside.id();
        }
    }

    /** The schematic under the player if they're inside, else the one they were last inside. */
    public static LoadedSchematic focused() {
        LoadedSchematic inside = containing();
        if (inside != null) return inside;
        // The remembered id may point at a removed or hidden schematic, or one in another
        // dimension; byIdVisible then yields null and focus falls through.
        LoadedSchematic sticky = byIdVisible(stickyId);
        if (sticky != null) return sticky;
        // Outside every placement and no remembered one: act on the nearest-by-distance placement.
        return nearestVisible();
    }

    private static LoadedSchematic byIdVisible(int id) {
        // Negative means nothing is remembered; the field starts at -1.
        if (id < 0) return null;
        LoadedSchematic l = SchematicManager.get(id);
        if (l == null || !l.isVisible()) return null;
        Minecraft mc = Minecraft.getInstance();
        String d = l.dimension();
        if (d != null && mc.level != null && !d.equals(mc.level.dimension().identifier().toString())) return null;
        return l;
    }

    /**
     * The visible placed schematic the player currently stands inside (1-block leniency, smallest
     * bounding-box volume wins), restricted to schematics whose dimension matches the current one.
     * Null when no placement contains the player.
     */
    public static LoadedSchematic containing() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        String dim = mc.level.dimension().identifier().toString();
        BlockPos pp = mc.player.blockPosition();
        LoadedSchematic contained = null;
        long bestVol = Long.MAX_VALUE;
        for (LoadedSchematic l : SchematicManager.all()) {
            if (!l.isVisible()) continue;
            String d = l.dimension();
            // A schematic with no recorded dimension is treated as present in every dimension.
            if (d != null && !d.equals(dim)) continue; // not in this dimension
            DiffScanner.WorldBounds b = DiffScanner.worldBounds(l);
            // Margin 1 widens every side, so bounds x 10..20 accept player x 9..21. When
            // placements nest, the smaller one wins.
            if (contains(b, pp, 1)) {
                long vol = volume(b);
                // Strict less-than: on equal volumes the first schematic in SchematicManager.all()
                // order wins.
                if (vol < bestVol) { bestVol = vol; contained = l; }
            }
        }
        return contained;
    }

    /**
     * The visible schematic in this dimension with the smallest distance from the player's position
     * to its world bounds (0 for a placement the player is inside). Null when none are visible.
     */
    private static LoadedSchematic nearestVisible() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        String dim = mc.level.dimension().identifier().toString();
        Vec3 eye = mc.player.position();
        LoadedSchematic nearest = null;
        double bestSq = Double.MAX_VALUE;
        for (LoadedSchematic l : SchematicManager.all()) {
            if (!l.isVisible()) continue;
            String d = l.dimension();
            if (d != null && !d.equals(dim)) continue; // not in this dimension
            DiffScanner.WorldBounds b = DiffScanner.worldBounds(l);
            double dsq = distSqToBounds(eye, b);
            // Equal distances keep the earlier schematic.
            if (dsq < bestSq) { bestSq = dsq; nearest = l; }
        }
        return nearest;
    }

    private static boolean contains(DiffScanner.WorldBounds b, BlockPos p, int m) {
        return p.getX() >= b.minX() - m && p.getX() <= b.maxX() + m
            && p.getY() >= b.minY() - m && p.getY() <= b.maxY() + m
            && p.getZ() >= b.minZ() - m && p.getZ() <= b.maxZ() + m;
    }

    private static long volume(DiffScanner.WorldBounds b) {
        // Bounds are inclusive, hence the +1: x 0..9 is 10 blocks wide. Widening to long before
        // multiplying keeps large volumes from overflowing int.
        return (long) (b.maxX() - b.minX() + 1) * (b.maxY() - b.minY() + 1) * (b.maxZ() - b.minZ() + 1);
    }

    /** Squared distance from a point to the bounds' block-AABB (0 if inside). */
    private static double distSqToBounds(Vec3 eye, DiffScanner.WorldBounds b) {
        // A block at max covers up to max + 1 in world coordinates, so bounds x 0..9 span
        // 0.0..10.0.
        double dx = axisGap(eye.x, b.minX(), b.maxX() + 1);
        double dy = axisGap(eye.y, b.minY(), b.maxY() + 1);
        double dz = axisGap(eye.z, b.minZ(), b.maxZ() + 1);
        return dx * dx + dy * dy + dz * dz;
    }

    private static double axisGap(double v, double lo, double hi) {
        return v < lo ? lo - v : (v > hi ? v - hi : 0.0);
    }

    /** Cycle the focused schematic's show filter and announce the new mode on the action bar. */
    public static void cycleShowFilter() {
        LoadedSchematic l = focused();
        // With no visible schematic in this dimension there is nothing to cycle and no message.
        if (l == null) return;
        l.cycleShowFilter();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendOverlayMessage(
                Component.translatable("buildprint.show." + l.showFilter().name().toLowerCase(), l.displayName()));
        }
    }

    /** Step the focused schematic's slice level and announce the resulting slice state. */
    public static void moveLevel(int delta) {
        LoadedSchematic l = focused();
        if (l == null) return;
        l.moveSliceLevel(delta);
        notifyState(l);
    }

    /** Action-bar feedback for the focused schematic's slice state. */
    private static void notifyState(LoadedSchematic l) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        String name = l.displayName();
        Component msg;
        if (l.sliceEnabled()) {
            // Slice bounds are 0-based, so lo 0, hi 2 shows as 1–3, and lo == hi shows as a single
            // number.
            int lo = l.visibleSliceLo() + 1, hi = l.visibleSliceHi() + 1; // 1-based
            String range = hi > lo ? lo + "\u2013" + hi : Integer.toString(lo);
            msg = Component.translatable("buildprint.slice.on", name, range, "layer");
        } else {
            msg = Component.translatable("buildprint.slice.off", name);
        }
        mc.player.sendOverlayMessage(msg);
    }
}
