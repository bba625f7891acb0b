package com.brivezo.schematic.compare;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Orchestrates all diff work against the world.
 *
 * <p><b>Lifecycle / cost model:</b>
 * <ul>
 *   <li>When an active schematic's world bounds are not yet scanned, every loaded chunk inside
 *       them is queued for a full scan. The queue drains across ticks under a small time budget so
 *       loading a schematic over a large built area never freezes the frame.</li>
 *   <li>Chunk loads that touch an active schematic enqueue that chunk.</li>
 *   <li>Block changes update the single cell's status — one {@code getBlockState} + a diff, never
 *       a scan.</li>
 * </ul>
 */
public final class DiffService {

    private record ScanTask(int id, int chunkX, int chunkZ) {}

    /**
     * QUEUED mirrors QUEUE so enqueue dedupes by (id, chunkX, chunkZ) record equality. Every poll
     * must also remove from QUEUED.
     */
    private static final ArrayDeque<ScanTask> QUEUE = new ArrayDeque<>();
    private static final Set<ScanTask> QUEUED = new HashSet<>();

    /** Max cell-scan time spent on chunk backfill per client tick. */
    private static final long TICK_BUDGET_NANOS = 3_000_000L;
    /** Larger budget for explicit rescans. */
    private static final long REFRESH_BUDGET_NANOS = 25_000_000L;

    private DiffService() {}

    /** Per client tick: drop caches for unloaded builds, queue unscanned chunks, drain a budget. */
    public static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) return;

        // Keep the diff cache bounded to the live set so a long session doesn't accumulate grids.
        Set<Integer> live = new HashSet<>();
        for (LoadedSchematic loaded : SchematicManager.all()) live.add(loaded.id());
        // This runs before the empty check, so unloading the last build still drops its cache.
        DiffCache.retainOnly(live);
        // With no builds left, queued tasks could only resolve to null, so they are cleared
        // outright.
        if (live.isEmpty()) {
            QUEUE.clear();
            QUEUED.clear();
            return;
        }

        String dim = currentDimension(mc);
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!appliesTo(loaded, dim)) continue; // build belongs to another dimension
            SchematicDiff diff = DiffCache.get(loaded);
            if (!diff.isInitialised()) {
                enqueueLoadedChunks(loaded, mc);
                // A build is marked once its chunks are queued, not once they are scanned. Chunks
                // that load later arrive via onChunkLoaded.
                diff.markInitialised();
            }
        }
        drainSome(mc, TICK_BUDGET_NANOS);
    }

    /** Queues a newly loaded chunk for every build it overlaps. O(active schematics). */
    public static void onChunkLoaded(Level world, int chunkX, int chunkZ) {
        // Events from any level other than the client's current one are ignored.
        if (world != Minecraft.getInstance().level) return;
        String dim = world.dimension().identifier().toString();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!appliesTo(loaded, dim)) continue;
            var b = DiffScanner.worldBounds(loaded);
            // The arithmetic shift floors negatives, so block X -1 maps to chunk -1, the chunk
            // that holds it.
            if (chunkX >= (b.minX() >> 4) && chunkX <= (b.maxX() >> 4)
                    && chunkZ >= (b.minZ() >> 4) && chunkZ <= (b.maxZ() >> 4)) {
                enqueue(new ScanTask(loaded.id(), chunkX, chunkZ));
            }
        }
    }

    /** Surgical update for a single block change: rescans that cell in every build containing it. */
    public static void onBlockChanged(Level world, BlockPos pos) {
        if (world != Minecraft.getInstance().level) return;
        String dim = world.dimension().identifier().toString();
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            // The cheap bounds test comes first. scanCell would also reject the cell, but only
            // after the inverse transform.
            if (!appliesTo(loaded, dim) || !DiffScanner.worldBounds(loaded).contains(x, y, z)) continue;
            DiffScanner.scanCell(loaded, world, x, y, z);
        }
    }

    /** Explicit rescan: queue all loaded chunks of the build again and drain a larger budget. */
    public static void refreshLoaded(LoadedSchematic loaded) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!appliesTo(loaded, currentDimension(mc))) return; // nothing loaded here to scan
        enqueueLoadedChunks(loaded, mc);
        drainSome(mc, REFRESH_BUDGET_NANOS);
    }

    /** Flush every active diff to disk. */
    public static void saveAll() {
        for (LoadedSchematic loaded : SchematicManager.all()) DiffCache.save(loaded);
    }

    /** Whether a schematic should be diffed/scanned in the given dimension. An unset
     *  {@code dimension} applies to every dimension. */
    private static boolean appliesTo(LoadedSchematic s, String currentDim) {
        String d = s.dimension();
        return d == null || d.equals(currentDim);
    }

    private static String currentDimension(Minecraft mc) {
        return mc.level.dimension().identifier().toString();
    }

    /** Queues the schematic∩loaded-world chunks that aren't already queued, nearest-first. */
    private static void enqueueLoadedChunks(LoadedSchematic loaded, Minecraft mc) {
        var b = DiffScanner.worldBounds(loaded);
        List<ScanTask> near = new ArrayList<>();
        for (int cx = b.minX() >> 4; cx <= b.maxX() >> 4; cx++) {
            for (int cz = b.minZ() >> 4; cz <= b.maxZ() >> 4; cz++) {
                // Only chunks the client currently holds are queued. The rest are queued when they
                // load.
                if (mc.level.hasChunk(cx, cz)) near.add(new ScanTask(loaded.id(), cx, cz));
            }
        }
        // Nearest-first so the chunks around the player show results first.
        double px = mc.player.getX(), pz = mc.player.getZ();
        near.sort(Comparator.comparingDouble(t -> {
            // This is the squared distance from the chunk centre; for example, chunk (2, -1) is
            // centred at (40, -8).
            double dx = (t.chunkX() * 16 + 8) - px, dz = (t.chunkZ() * 16 + 8) - pz;
            return dx * dx + dz * dz;
        }));
        // enqueue skips tasks already queued, and those keep their earlier place. Nearest-first
        // ordering holds only among the new ones.
        for (ScanTask t : near) enqueue(t);
    }

    private static void enqueue(ScanTask task) {
        if (QUEUED.add(task)) QUEUE.add(task);
    }

    private static void drainSome(Minecraft mc, long budgetNanos) {
        if (QUEUE.isEmpty()) return;
        String dim = currentDimension(mc);
        long deadline = System.nanoTime() + budgetNanos;
        ScanTask t;
        while ((t = QUEUE.poll()) != null) {
            // The task leaves the dedupe set at poll time, so the same chunk can be queued again
            // later.
            QUEUED.remove(t);
            LoadedSchematic loaded = SchematicManager.get(t.id());
            if (loaded != null) {                    // null: schematic was unloaded while queued
                if (!appliesTo(loaded, dim)) {
                    // Another dimension's build: its chunks aren't loaded here. Drop the stale
                    // scan-complete flag so switching back re-walks the build.
                    DiffCache.get(loaded).clearInitialised();
                } else if (mc.level.hasChunk(t.chunkX(), t.chunkZ())) {
                    DiffScanner.scanChunk(loaded, mc.level, t.chunkX(), t.chunkZ());
                }
            }
            // The deadline is checked after each task, so every call scans at least one chunk even
            // if that alone exceeds the budget.
            if (System.nanoTime() >= deadline) break;
        }
    }
}
