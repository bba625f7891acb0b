/*
 * Keeps one process-wide map from legacy key strings to BlockStateRef, filled from the JSON
 * resource on the first resolve and shared by all threads. Failures in loading are logged, never
 * thrown, and leave resolve returning AIR for keys the map lacks.
 */
package com.brivezo.schematic.format.classic;

import com.brivezo.Buildprint;
import com.brivezo.schematic.model.BlockStateRef;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads {@code assets/buildprint/legacy_blocks.json}, mapping {@code "id:meta"} (or a bare
 * {@code "id"}) to a block state string parsed by {@link BlockStateRef#parse}.
 * Lookup falls back to the bare {@code "id"} key when the exact meta is missing, then to air.
 */
final class LegacyBlockTable {
    private static final String RESOURCE = "/assets/buildprint/legacy_blocks.json";

    /**
     * volatile so the map assigned inside the lock is fully visible to threads on the unlocked
     * fast path.
     */
    private static volatile Map<String, BlockStateRef> table;

    private LegacyBlockTable() {}

    static BlockStateRef resolve(int id, int meta) {
        Map<String, BlockStateRef> t = load();
        // For example, id 5 meta 2 tries key "5:2" first, then "5".
        BlockStateRef ref = t.get(id + ":" + meta);
        if (ref == null) {
            ref = t.get(Integer.toString(id)); // fall back to the bare id key
        }
        return ref == null ? BlockStateRef.AIR : ref;
    }

    private static Map<String, BlockStateRef> load() {
        // Double-checked locking: the common path reads the volatile field once without locking,
        // and the recheck inside the lock ensures only one thread parses.
        Map<String, BlockStateRef> local = table;
        if (local != null) return local;
        synchronized (LegacyBlockTable.class) {
            if (table != null) return table;
            Map<String, BlockStateRef> parsed = new HashMap<>();
            try (InputStream in = LegacyBlockTable.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    Buildprint.LOGGER.warn("legacy_blocks.json not found; .schematic import will be air-only");
                } else {
                    Type type = new TypeToken<Map<String, String>>() {}.getType();
                    Map<String, String> raw = new Gson().fromJson(
                        new InputStreamReader(in, StandardCharsets.UTF_8), type);
                    // Gson returns null for an empty resource, which leaves the map empty.
                    if (raw != null) {
                        for (Map.Entry<String, String> e : raw.entrySet()) {
                            parsed.put(e.getKey(), BlockStateRef.parse(e.getValue()));
                        }
                    }
                }
            } catch (Exception e) {
                // The map is still assigned below, so loading is never retried. If parsing fails
                // partway, entries added before the failure are kept.
                Buildprint.LOGGER.warn("Failed to load legacy block table", e);
            }
            table = parsed;
            return parsed;
        }
    }
}
