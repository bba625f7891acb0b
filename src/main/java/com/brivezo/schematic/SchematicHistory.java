package com.brivezo.schematic;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Small JSON-persisted store of the most recently opened schematics and the favorited ones. It
 * records paths only — never copies a schematic — and skips paths that no longer exist when listing.
 */
public final class SchematicHistory {

    /**
     * Recent is trimmed to this many entries, oldest first; favorites have no cap.
     */
    private static final int MAX_RECENT = 24;

    private static final class Data {
        List<String> recent = new ArrayList<>();
        List<String> favorites = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Data data;

    private SchematicHistory() {}

    private static Path file() { return BuildprintPaths.library(); }

    /**
     * Loads lazily on first access, under the class lock that the public methods also hold.
     */
    private static synchronized Data data() {
        if (data == null) load();
        return data;
    }

    private static void load() {
        Path p = file();
        if (Files.exists(p)) {
            try (Reader r = Files.newBufferedReader(p)) {
                // Gson returns null for an empty file; the fallback below covers that and any read
                // failure.
                data = GSON.fromJson(r, Data.class);
            } catch (Exception e) {
                Buildprint.LOGGER.warn("Failed to read buildprint library.json, starting fresh", e);
            }
        }
        // A file lacking a list, or holding null for it, still leaves both lists non-null.
        if (data == null) data = new Data();
        if (data.recent == null) data.recent = new ArrayList<>();
        if (data.favorites == null) data.favorites = new ArrayList<>();
    }

    private static void save() {
        try {
            Path p = file();
            // A write failure is only logged; the in-memory lists keep the change.
            if (p.getParent() != null) Files.createDirectories(p.getParent());
            try (Writer w = Files.newBufferedWriter(p)) {
                GSON.toJson(data, w);
            }
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed to write buildprint library.json", e);
        }
    }

    /**
     * Absolute, normalized keys make different spellings of the same path count as one entry.
     */
    private static String key(Path path) { return path.toAbsolutePath().normalize().toString(); }

    /** Records that {@code path} was just opened — moves it to the front of Recent. */
    public static synchronized void recordOpened(Path path) {
        if (path == null) return;
        String k = key(path);
        Data d = data();
        // Removing first keeps each path in Recent at most once.
        d.recent.remove(k);
        d.recent.add(0, k);
        while (d.recent.size() > MAX_RECENT) d.recent.remove(d.recent.size() - 1);
        save();
    }

    public static synchronized boolean isFavorite(Path path) {
        return path != null && data().favorites.contains(key(path));
    }

    /** Toggles favorite status for {@code path}; returns the new state (true = now favorited). */
    public static synchronized boolean toggleFavorite(Path path) {
        if (path == null) return false;
        String k = key(path);
        Data d = data();
        boolean now;
        if (d.favorites.remove(k)) {
            now = false;
        } else {
            d.favorites.add(k);
            now = true;
        }
        save();
        return now;
    }

    /** Recently-opened paths that still exist on disk, most-recent first. */
    public static synchronized List<Path> recentPaths() { return existing(data().recent); }

    /** Favorited paths that still exist on disk, in insertion order. */
    public static synchronized List<Path> favoritePaths() { return existing(data().favorites); }

    private static List<Path> existing(List<String> keys) {
        List<Path> out = new ArrayList<>();
        for (String k : keys) {
            Path p = Path.of(k);
            // Missing files are filtered only when listing; their keys stay stored.
            if (Files.isRegularFile(p)) out.add(p);
        }
        return out;
    }
}
