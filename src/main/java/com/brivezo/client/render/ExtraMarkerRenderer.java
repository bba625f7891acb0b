package com.brivezo.client.render;

import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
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

/**
 * The {@link ShowFilter#EXTRA} overlay: marks nearby cells the diff reports as
 * {@link CellStatus#EXTRA} for every visible blueprint using that filter.
 *
 * <p>The walk over the diff runs once a tick in {@link #tick}; {@link #render} only
 * draws the latest snapshot. Only cells within {@link BuildprintConfig#overlayInsideRadius}
 * of the player are considered, and at most {@link BuildprintConfig#overlayMaxMarks}
 * of the nearest are kept.
 */
public final class ExtraMarkerRenderer {

    /** Marker color, RGB. */
    private static final int PURPLE = 0xB04CE0;

    /**
     * Outward growth of each marker cube, in blocks, so the faces of adjacent markers
     * are not coplanar and do not z-fight.
     */
    private static final double EXPAND = 0.02;

    /**
     * The discovered EXTRA set, recomputed on the tick and read by the render pass.
     * Swapped whole — the render thread only ever sees a complete list.
     */
    private static volatile List<int[]> snapshot = List.of();

    private ExtraMarkerRenderer() {
    }

    /** Recompute the marker snapshot. Runs on the client tick. */
    public static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) { clear(); return; }
        boolean any = false;
        for (LoadedSchematic l : SchematicManager.all()) {
            // Return before reading config or walking any diff when no visible blueprint uses
            // EXTRA.
            if (l.isVisible() && l.showFilter() == ShowFilter.EXTRA) { any = true; break; }
        }
        if (!any) { clear(); return; }

        // cap is at least 1, so a zero or negative overlayMaxMarks still keeps one mark.
        BuildprintConfig cfg = ConfigManager.get();
        // At most `cap` marks are kept, nearest first.
        int cap = Math.max(1, cfg.overlayMaxMarks);
        int r = cfg.overlayInsideRadius;                        // half-size of the cube around the player
        BlockPos pp = mc.player.blockPosition();
        int px = pp.getX(), py = pp.getY(), pz = pp.getZ();
        // Compared to each blueprint's dimension; a blueprint with a null dimension is shown in
        // every dimension.
        String dim = mc.level.dimension().identifier().toString();

        // Max-heap on distance: keeps the `cap` nearest marks across all blueprints,
        // regardless of load order.
        PriorityQueue<long[]> nearest = new PriorityQueue<>(cap, (a, b) -> Long.compare(b[0], a[0]));
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible() || loaded.showFilter() != ShowFilter.EXTRA) continue;
            String d = loaded.dimension();
            if (d != null && !d.equals(dim)) continue;
            final SchematicDiff diff = DiffCache.get(loaded);
            final Placement p = loaded.placement();
            final int w = loaded.schematic().width();
            final int l = loaded.schematic().length();
            // With slicing on, only cells inside the slice range count.
            final boolean slice = loaded.sliceEnabled();
            final SliceAxis axis = loaded.sliceAxis();
            final int lo = loaded.sliceLevel();
            // hi is exclusive: level 10 with thickness 3 keeps 10, 11 and 12.
            final int hi = lo + loaded.sliceThickness();
            // Walk the diff's marked cells, keeping the EXTRA ones.
            diff.forEachMarked((x, y, z, st) -> {
                if (st != CellStatus.EXTRA) return true;
                FootprintTransform.XZ f = FootprintTransform.apply(p.rotation, p.flipped, w, l, x, z);
                if (slice) {
                    // Y in schematic space; X and Z after the footprint transform.
                    int coord = switch (axis) {
                        case Y -> y;
                        case X -> f.x();
                        case Z -> f.z();
                    };
                    if (coord < lo || coord >= hi) return true;
                }
                int wx = p.originX + f.x();
                int wy = p.originY + y;
                int wz = p.originZ + f.z();
                // The range test is a cube of half-size r, while ranking below uses squared
                // Euclidean distance.
                if (Math.abs(wx - px) > r || Math.abs(wy - py) > r || Math.abs(wz - pz) > r) return true;
                // Skip blocks another loaded blueprint wants at this position.
                if (Overlaps.wantedByOther(loaded, wx, wy, wz, dim)) return true;
                // In long so the squares and their sum cannot overflow int.
                long dx = wx - px, dy = wy - py, dz = wz - pz;
                long distSq = dx * dx + dy * dy + dz * dz;
                // Once full, the heap head is the farthest mark kept; a new cell replaces it only
                // when strictly nearer, so on ties the earlier cell stays.
                if (nearest.size() >= cap) {
                    if (nearest.peek()[0] <= distSq) return true;
                    nearest.poll();
                }
                nearest.add(new long[]{distSq, wx, wy, wz});
                return true;
            });
        }
        List<int[]> out = new ArrayList<>(nearest.size());
        // Heap iteration order is unspecified, so the snapshot is not sorted by distance. The
        // casts are exact, as the values came from ints.
        for (long[] n : nearest) out.add(new int[]{(int) n[1], (int) n[2], (int) n[3]});
        // An unmodifiable list written through the volatile field; the list is never changed after
        // it is published.
        snapshot = List.copyOf(out);
    }

    private static void clear() {
        // Skips the volatile write when already empty.
        if (!snapshot.isEmpty()) snapshot = List.of();
    }

    /** Draw the current snapshot. */
    public static void render(LevelRenderer levelRenderer) {
        // Read once, so the whole frame draws from one snapshot even if tick swaps it meanwhile.
        List<int[]> marks = snapshot;
        if (marks.isEmpty()) return;
        try (var scope = levelRenderer.collectPerFrameRenderThreadGizmos()) {
            for (int[] m : marks) {
                // Grown EXPAND out from the cell so neighbours are not coplanar.
                AABB box = new AABB(m[0] - EXPAND, m[1] - EXPAND, m[2] - EXPAND,
                        m[0] + 1 + EXPAND, m[1] + 1 + EXPAND, m[2] + 1 + EXPAND);
                Gizmos.cuboid(box, GizmoStyle.strokeAndFill(0xFFB04CE0, 2.0F, 0x66B04CE0))
                        .setAlwaysOnTop();
            }
        }
    }
}
