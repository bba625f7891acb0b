package com.brivezo.schematic.persistence;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores saved schematic placements on disk, one JSON file per world/server (named by a
 * filesystem-safe stem of its {@link WorldKey}).
 */
public final class PlacementStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * TypeToken keeps the element type, so GSON builds PlacementEntry objects instead of generic
     * maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<PlacementEntry>>() {}.getType();

    private PlacementStore() {}

    /** Root directory holding every world's placement file. */
    public static Path storeDir() {
        return BuildprintPaths.placements();
    }

    /** The JSON file for {@code worldKey}. */
    public static Path fileFor(String worldKey) {
        return storeDir().resolve(WorldKey.toFileStem(worldKey) + ".json");
    }

    /** Load a world's placements, or an empty list when none/unreadable. Never throws. */
    public static List<PlacementEntry> load(String worldKey) {
        Path path = fileFor(worldKey);
        if (!Files.exists(path)) return new ArrayList<>();
        try (Reader r = Files.newBufferedReader(path)) {
            List<PlacementEntry> list = GSON.fromJson(r, LIST_TYPE);
            // GSON returns null for an empty file. That case maps to an empty list, like a missing
            // file.
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed to read placements for {}", worldKey, e);
            return new ArrayList<>();
        }
    }

    /** Remove a world's placement file (best effort). */
    public static void delete(String worldKey) {
        try {
            Files.deleteIfExists(fileFor(worldKey));
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed to delete placements for {}", worldKey, e);
        }
    }

    /**
     * Write a world's placements. An empty/null list deletes the file instead, so no empty
     * session files are left behind. Never throws.
     */
    public static void save(String worldKey, List<PlacementEntry> entries) {
        Path path = fileFor(worldKey);
        try {
            Files.createDirectories(storeDir());
            if (entries == null || entries.isEmpty()) {
                Files.deleteIfExists(path);
                return;
            }
            // newBufferedWriter truncates an existing file, so the new list fully replaces the old
            // one.
            try (Writer w = Files.newBufferedWriter(path)) {
                GSON.toJson(entries, LIST_TYPE, w);
            }
        } catch (Exception e) {
            // Write failures are logged and swallowed, so callers cannot tell that nothing was
            // saved.
            Buildprint.LOGGER.error("Failed to write placements for {}", worldKey, e);
        }
    }
}
