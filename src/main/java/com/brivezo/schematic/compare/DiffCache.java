package com.brivezo.schematic.compare;

import com.brivezo.schematic.LoadedSchematic;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-schematic {@link SchematicDiff} cache, keyed by the schematic id. A diff
 * is loaded with its saved progress on first use and reset when the placement
 * changes.
 */
public final class DiffCache {
    private static final ConcurrentHashMap<Integer, SchematicDiff> CACHE = new ConcurrentHashMap<>();

    private DiffCache() {}

    public static SchematicDiff get(LoadedSchematic loaded) {
        int version = loaded.placement().version();
        // The version is read before loading, so a freshly loaded diff starts at the current
        // version and the check below leaves it alone. Saved progress is loaded once per id.
        SchematicDiff diff = CACHE.computeIfAbsent(loaded.id(), k -> load(loaded, version));
        // The diff is reset in place, so the same object stays cached for its id.
        if (diff.placementVersion() != version) {
            // Placement changed — world coordinates are stale.
            diff.reset(version);
        }
        return diff;
    }

    private static SchematicDiff load(LoadedSchematic loaded, int version) {
        SchematicDiff diff = new SchematicDiff(loaded.schematic(), version);
        DiffStore.load(loaded, diff);
        return diff;
    }

    /** Material list built from the schematic's current diff. */
    public static MaterialList materials(LoadedSchematic loaded) {
        return get(loaded).buildMaterialList();
    }

    /**
     * Supplies a material list measured elsewhere; a null result means no
     * usable remote data.
     */
    public interface RemoteSource {
        MaterialList materialsFor(LoadedSchematic loaded);
    }

    /** Always null → local-only behaviour. */
    private static volatile RemoteSource remoteSource = loaded -> null;

    /** Minimum time between slice list rebuilds. */
    private static final long REBUILD_FLOOR_NANOS = 100_000_000L; // 100ms

    public static void setRemoteSource(RemoteSource source) {
        // A null source restores the default instead of being stored, so remoteSource is never
        // null.
        remoteSource = source != null ? source : loaded -> null;
    }

    /**
     * The local list once it is fully scanned; until then the remote list if
     * one is available, otherwise the local one.
     */
    public static MaterialList displayMaterials(LoadedSchematic loaded) {
        MaterialList local = materials(loaded);
        // A fully scanned local list always wins over remote data.
        if (local.fullyScanned()) return local;
        MaterialList remote = remoteSource.materialsFor(loaded);
        return remote != null ? remote : local;
    }

    /**
     * The list to work from: the whole schematic's materials, or, while slicing
     * is enabled, only those of the covered band. Slice lists are cached per
     * schematic and rebuilt at most once per {@link #REBUILD_FLOOR_NANOS}.
     */
    public static MaterialList viewMaterials(LoadedSchematic loaded) {
        SchematicDiff diff = get(loaded);
        if (!loaded.sliceEnabled()) return diff.buildMaterialList();

        int lo = loaded.sliceLevel();
        // For example, level 64 with thickness 3 gives lo=64 and hi=67.
        int hi = lo + loaded.sliceThickness();

        // Any change in placement version, diff generation, axis or band gives a new key and
        // invalidates the cached slice.
        Key key = new Key(diff.placementVersion(), diff.generation(),
                loaded.sliceAxis().ordinal(), lo, hi);
        Sliced cached = SLICED.get(loaded.id());
        if (cached != null && cached.key.equals(key)) return cached.list;

        long now = System.nanoTime();
        // Within 100 ms of the last build, a stale list is returned even if the key changed. The
        // first call after that window rebuilds.
        if (cached != null && now - cached.builtAt < REBUILD_FLOOR_NANOS) {
            return cached.list; // mid-wheel-rush: coalesce, don't allocate per tick
        }
        MaterialList list = diff.buildMaterialList(loaded.sliceAxis(), lo, hi);
        // builtAt is set only on rebuild, so the throttle window counts from the last build.
        SLICED.put(loaded.id(), new Sliced(key, list, now));
        return list;
    }

    /** Everything that would make the same band read differently. */
    private record Key(int placementVersion, long generation, int axis, int lo, int hi) {}

    private record Sliced(Key key, MaterialList list, long builtAt) {}

    private static final java.util.concurrent.ConcurrentHashMap<Integer, Sliced> SLICED =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Persist the cached diff if it has unsaved changes. No-op otherwise. */
    public static void save(LoadedSchematic loaded) {
        // Only cached diffs can be saved. A schematic whose diff was never loaded has nothing to
        // save.
        SchematicDiff diff = CACHE.get(loaded.id());
        if (diff != null && diff.isDirty()) {
            DiffStore.save(loaded, diff);
            // The dirty flag is cleared only after DiffStore.save returns, so a save that throws
            // leaves it dirty.
            diff.clearDirty();
        }
    }

    /** Drop the in-memory diff without touching what's already saved. */
    public static void discard(LoadedSchematic loaded) {
        // Unsaved progress in the dropped diff is lost.
        CACHE.remove(loaded.id());
        SLICED.remove(loaded.id());
    }

    /** Save and then forget a diff. */
    public static void evict(LoadedSchematic loaded) {
        // The diff is saved before it is removed, so its unsaved progress reaches the store first.
        save(loaded);
        CACHE.remove(loaded.id());
        SLICED.remove(loaded.id());
    }

    /** Forget every diff whose id is not in {@code liveIds}. */
    public static void retainOnly(java.util.Set<Integer> liveIds) {
        // Nothing is saved here, so dropped diffs lose any unsaved changes.
        CACHE.keySet().removeIf(id -> !liveIds.contains(id));
        SLICED.keySet().removeIf(id -> !liveIds.contains(id));
    }

    public static void clear() {
        // Nothing is saved here either. Every unsaved change is dropped.
        CACHE.clear();
        SLICED.clear();
    }
}
