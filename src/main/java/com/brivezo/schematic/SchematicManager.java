package com.brivezo.schematic;

import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.survival.SurvivalPreprocessor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Global registry of loaded schematics, keyed by a sequential id. Backed by
 * {@link ConcurrentHashMap} so loader threads and the client thread can read/write without a big lock.
 */
public final class SchematicManager {

    private static final Map<Integer, LoadedSchematic> LOADED = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and are not reused after remove or clear.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private SchematicManager() {}

    public static LoadedSchematic add(String displayName, Schematic schematic, Placement placement) {
        return add(displayName, schematic, placement, null);
    }

    /** {@code sourcePath} records where the schematic was opened from (null for in-session builds). */
    public static LoadedSchematic add(String displayName, Schematic schematic, Placement placement,
                                      Path sourcePath) {
        int id = NEXT_ID.getAndIncrement();
        LoadedSchematic e = new LoadedSchematic(id, displayName, schematic, placement, sourcePath);
        // Registered before submission, so the entry is already in the registry when it is handed
        // over.
        LOADED.put(id, e);
        // Hand the new entry to the survival preprocessor.
        SurvivalPreprocessor.submit(e);
        return e;
    }

    /**
     * Removing an unknown id does nothing.
     */
    public static void remove(int id) { LOADED.remove(id); }

    public static void clear() { LOADED.clear(); }

    public static LoadedSchematic get(int id) { return LOADED.get(id); }

    /**
     * Live read-only view: it reflects later adds and removes, and iteration follows
     * ConcurrentHashMap's weakly consistent rules.
     */
    public static Collection<LoadedSchematic> all() { return Collections.unmodifiableCollection(LOADED.values()); }

    /** Snapshot list — safe to iterate while another thread mutates the registry. */
    public static List<LoadedSchematic> snapshot() { return new ArrayList<>(LOADED.values()); }

    public static int count() { return LOADED.size(); }
}
