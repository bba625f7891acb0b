package com.brivezo.schematic.migration;

import com.brivezo.schematic.persistence.PlacementEntry;
import com.brivezo.schematic.persistence.PlacementStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Merges imported placements into Buildprint's per-world placement storage,
 * deduped against placements already saved.
 */
public final class MigrationStore {

    private MigrationStore() {}

    /**
     * Appends {@code incoming} placements for {@code worldName}, skipping any whose
     * (file, origin, dimension) already exists in storage. Returns how many were added.
     */
    public static int mergeInto(String worldName, List<PlacementEntry> incoming) {
        List<PlacementEntry> existing = PlacementStore.load(worldName);
        Set<String> seen = new HashSet<>();
        // seen also grows while incoming is processed, so duplicates within incoming are dropped
        // too.
        for (PlacementEntry e : existing) seen.add(key(e));
        int added = 0;
        for (PlacementEntry e : incoming) {
            if (seen.add(key(e))) {
                existing.add(e);
                added++;
            }
        }
        // Storage is written only when something was added.
        if (added > 0) {
            PlacementStore.save(worldName, existing);
        }
        return added;
    }

    private static String key(PlacementEntry e) {
        // A null field appears as the text "null", e.g. "a.litematic|1,64,2|null".
        return e.file + "|" + e.originX + "," + e.originY + "," + e.originZ + "|" + e.dimension;
    }
}
