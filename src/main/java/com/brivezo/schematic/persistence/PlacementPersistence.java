package com.brivezo.schematic.persistence;

import com.brivezo.Buildprint;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.survival.SurvivalPreprocessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Swaps the loaded schematic set as the player moves between worlds (singleplayer world or
 * multiplayer server — see {@link WorldKey}). On each world change it flushes the outgoing
 * session to its store, clears the in-memory set, and re-imports the incoming world's
 * placements on a background thread.
 */
public final class PlacementPersistence {

    /** Wait after a world becomes available before reading files. */
    private static final long RESTORE_DELAY_MS = 1000L;

    /** Pause between restoring consecutive placements. */
    private static final long RESTORE_STAGGER_MS = 200L;

    /** The world key currently materialized in {@link SchematicManager}; {@code null} = none yet. */
    private static volatile String activeWorldKey;

    /** World key whose placements are still being restored; its live set is incomplete until then. */
    private static volatile String pendingRestoreKey;

    private PlacementPersistence() {}

    /** Polled every client tick; restoration itself runs off-thread. */
    public static void onClientTick() {
        // With persistence off, world changes are not tracked, so the in-memory set is neither
        // saved nor swapped.
        if (!ConfigManager.get().persistPlacements) return;
        String cur = WorldKey.current();
        if (cur == null) return; // menu / transition: hold the last set in-session
        if (cur.equals(activeWorldKey)) return;
        switchTo(cur);
    }

    /**
     * Order matters here. saveCurrent reads activeWorldKey and snapshots the manager, so it must
     * run before the key is replaced and before clear() empties the set.
     */
    private static synchronized void switchTo(String newKey) {
        // Flush the outgoing session, then clear the loaded set and diff cache before loading
        // the incoming world's placements.
        if (activeWorldKey != null) {
            saveCurrent();
        }
        // The key is published before the worker starts. The worker compares against it to notice
        // a later switch and stop.
        activeWorldKey = newKey;
        pendingRestoreKey = null;
        SchematicManager.clear();
        DiffCache.clear();

        // The legacy and bare-name lookups run only when this key has no placements of its own, so
        // an existing file always wins.
        List<PlacementEntry> entries = PlacementStore.load(newKey);
        if (entries.isEmpty()) {
            // Fall back to placements stored under the legacy key.
            entries = adoptLegacyKey(newKey);
        }
        if (entries.isEmpty()) {
            // Fall back to placements stored under the bare world/server name.
            entries = adoptMigrated(newKey);
        }
        if (entries.isEmpty()) return;

        // Effectively final reference for the lambda (entries is reassigned above).
        List<PlacementEntry> toRestore = entries;
        // Daemon, so a pending restore never keeps the JVM alive at shutdown.
        pendingRestoreKey = newKey;
        Thread t = new Thread(() -> restore(newKey, toRestore), "buildprint-placement-restore");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Adopt placements saved under the legacy (pre-dimension) key when the current key has
     * none. The legacy file is copied across under the new key and removed, so it migrates
     * exactly once.
     */
    private static List<PlacementEntry> adoptLegacyKey(String key) {
        String legacy = WorldKey.legacyMultiplayerKey();
        // The equal-key guard stops the save-then-delete below from erasing the file it has just
        // written.
        if (legacy == null || legacy.equals(key)) return new ArrayList<>();
        List<PlacementEntry> old = PlacementStore.load(legacy);
        if (old.isEmpty()) return new ArrayList<>();
        // Saving comes before deleting, so the placements exist under the new key before the old
        // file goes.
        PlacementStore.save(key, old);
        PlacementStore.delete(legacy);
        Buildprint.LOGGER.info("Migrated {} placement(s) from pre-dimension key {} to {}",
                old.size(), legacy, key);
        return old;
    }

    /**
     * Adopt the first non-empty set of placements saved under one of the bare world names
     * from {@link #bareCandidates()}. It is re-saved under {@code key} and the old file removed.
     */
    private static List<PlacementEntry> adoptMigrated(String key) {
        // The singleplayer name is tried before the server address. Only the first non-empty match
        // is adopted; any other file stays.
        for (String candidate : bareCandidates()) {
            List<PlacementEntry> migrated = PlacementStore.load(candidate);
            if (!migrated.isEmpty()) {
                PlacementStore.save(key, migrated);
                PlacementStore.delete(candidate);
                return migrated;
            }
        }
        return new ArrayList<>();
    }

    /**
     * The bare world names this player may have saved placements under: the singleplayer
     * save name and/or the multiplayer server address.
     */
    private static List<String> bareCandidates() {
        Minecraft mc = Minecraft.getInstance();
        List<String> names = new ArrayList<>();
        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            names.add(mc.getSingleplayerServer().getWorldData().getLevelName());
        }
        ServerData server = mc.getCurrentServer();
        if (server != null && server.ip != null && !server.ip.isBlank()) {
            names.add(server.ip);
        }
        return names;
    }

    /** Worker: parse each saved file and add it to the {@link SchematicManager}. */
    private static void restore(String key, List<PlacementEntry> entries) {
        try {
            // An interrupt restores the flag and abandons the whole restore.
            Thread.sleep(RESTORE_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        // Bail if the player moved again before we even started.
        if (!key.equals(activeWorldKey)) return;

        int restored = 0;
        boolean first = true;
        for (PlacementEntry entry : entries) {
            // Stagger: add the next placement only after a gap, and stop entirely if the
            // player changed worlds again meanwhile.
            if (!first) {
                try {
                    Thread.sleep(RESTORE_STAGGER_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!key.equals(activeWorldKey)) return;
            }
            first = false;

            try {
                // Skipped entries still count as first for staggering. They are not counted in
                // restored.
                if (entry.file == null || entry.file.isBlank()) continue;
                Path path = Path.of(entry.file);
                if (!Files.exists(path)) {
                    Buildprint.LOGGER.warn("Placement file missing, skipping: {}", entry.file);
                    continue;
                }
                // Any failure reading or applying this entry is caught below, so one bad file does
                // not stop the rest.
                Schematic schematic = SchematicFormatRegistry.read(path);
                // A blank saved name falls back to a name derived from the file name.
                String name = (entry.name == null || entry.name.isBlank())
                        ? SchematicLibrary.displayName(path.getFileName().toString()) : entry.name;
                LoadedSchematic loaded = SchematicManager.add(name, schematic, entry.toPlacement(), path);
                loaded.setBlockSwaps(entry.blockSwapsOrEmpty());
                loaded.setVisible(entry.visible);
                loaded.setDimension(entry.dimension);
                loaded.setShowFilter(entry.showFilterOrDefault());
                loaded.setSliceAxis(entry.sliceAxisOrDefault());
                loaded.setSliceThickness(entry.sliceThickness);
                loaded.setSliceLevel(entry.sliceLevel);
                loaded.setSliceEnabled(entry.sliceEnabled);
                // Only placements with swaps are handed to the survival preprocessor.
                if (!loaded.blockSwaps().isEmpty()) {
                    SurvivalPreprocessor.submit(loaded);
                }
                restored++;
            } catch (Exception e) {
                Buildprint.LOGGER.warn("Failed to restore placement {}", entry.file, e);
            }
        }
        finishRestore(key);
        Buildprint.LOGGER.info("Restored {} placement(s) for {}", restored, key);
    }

    /** Marks the restore for {@code key} complete, unless a later switch has replaced it. */
    private static synchronized void finishRestore(String key) {
        if (key.equals(pendingRestoreKey)) pendingRestoreKey = null;
    }

    /** Flush the outgoing session (if active) and forget it. */
    public static void onDisconnect() {
        // saveCurrent reads activeWorldKey, so it must run before the key is nulled.
        saveCurrent();
        activeWorldKey = null;
        SchematicManager.clear();
    }

    /** Snapshot the live set and write it under the active world key. */
    public static void saveCurrent() {
        if (!ConfigManager.get().persistPlacements) return;
        // The volatile key is read once, so the whole snapshot is written under a single key even
        // if a switch happens meanwhile.
        String key = activeWorldKey;
        if (key == null) return;
        // While a restore is still running the live set is incomplete; the stored file still
        // holds the full set, so it is left as is.
        if (key.equals(pendingRestoreKey)) return;

        List<PlacementEntry> entries = new ArrayList<>();
        for (LoadedSchematic loaded : SchematicManager.snapshot()) {
            PlacementEntry entry = toEntry(loaded);
            if (entry != null) entries.add(entry);
        }
        // An empty snapshot deletes the world's file instead of writing an empty list.
        PlacementStore.save(key, entries);
    }

    private static PlacementEntry toEntry(LoadedSchematic loaded) {
        if (loaded.sourcePath() == null) return null; // nothing to re-read from disk
        Placement p = loaded.placement();
        PlacementEntry entry = new PlacementEntry();
        // An absolute path means restore does not depend on the working directory.
        entry.file = loaded.sourcePath().toAbsolutePath().toString();
        entry.name = loaded.displayName();
        entry.dimension = loaded.dimension();
        entry.originX = p.originX;
        entry.originY = p.originY;
        entry.originZ = p.originZ;
        entry.rotation = p.rotation.name();
        // Any flip is saved as LEFT_RIGHT. FRONT_BACK is never written by this method.
        entry.mirror = p.flipped ? PlacementEntry.MIRROR_LEFT_RIGHT : PlacementEntry.MIRROR_NONE;
        entry.visible = loaded.isVisible();
        entry.showFilter = loaded.showFilter().name();
        entry.sliceEnabled = loaded.sliceEnabled();
        entry.sliceAxis = loaded.sliceAxis().name();
        entry.sliceLevel = loaded.sliceLevel();
        entry.sliceThickness = loaded.sliceThickness();
        // Null rather than an empty map: GSON omits null fields by default, so unswapped entries
        // carry no blockSwaps key. The copy keeps the live map's iteration order.
        entry.blockSwaps = loaded.blockSwaps().isEmpty()
                ? null : new LinkedHashMap<>(loaded.blockSwaps().asMap());
        return entry;
    }
}
