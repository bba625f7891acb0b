package com.brivezo.sync;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sync sessions we're in, remembered on disk.
 */
public final class SyncStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The permission set for the sync file: the owner may read and write it, and
     * nothing else may touch it at all, since it holds owner seals.
     */
    private static final Set<PosixFilePermission> OWNER_ONLY =
            Set.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE);

    private SyncStore() {
    }

    public static final class Saved {
        public String code;
        @SerializedName("owner_secret")
        public String ownerSecret;
        @SerializedName("own_builds")
        public Map<String, String> ownBuilds = new LinkedHashMap<>();
    }

    public static List<Saved> load() {
        Path path = BuildprintPaths.sync();
        // A missing file yields an empty, mutable list. Any read or parse error is logged and
        // yields the same.
        if (!Files.exists(path)) return new ArrayList<>();
        try (Reader r = Files.newBufferedReader(path)) {
            // Gson returns null for an empty file, which the null check below covers.
            List<Saved> list = GSON.fromJson(r, new TypeToken<List<Saved>>() {}.getType());
            List<Saved> out = new ArrayList<>();
            if (list != null) for (Saved s : list) {
                // Entries without a usable code are dropped silently.
                if (s != null && s.code != null && !s.code.isBlank()) {
                    if (s.ownBuilds == null) s.ownBuilds = new LinkedHashMap<>();
                    out.add(s);
                }
            }
            return out;
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Buildprint: could not read the remembered sync sessions", e);
            return new ArrayList<>();
        }
    }

    public static void save(List<Saved> sessions) {
        Path path = BuildprintPaths.sync();
        try {
            // No sessions means nothing to remember: don't leave an empty file.
            if (sessions.isEmpty()) {
                Files.deleteIfExists(path);
                return;
            }
            Files.createDirectories(path.getParent());
            // Create the file owner-only before writing, so its contents are
            // never written into a file others can read.
            restrictPermissions(path);
            // Truncating an existing file keeps its permissions.
            try (Writer w = Files.newBufferedWriter(path)) {
                GSON.toJson(sessions, w);
            }
            // Re-assert the mode after writing.
            restrictPermissions(path);
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Buildprint: could not remember the sync sessions", e);
        }
    }

    /**
     * Create the file if missing and set it to mode 600 where the filesystem stores
     * POSIX attributes; leave it alone everywhere else.
     */
    private static void restrictPermissions(Path path) {
        try {
            if (!Files.exists(path)) Files.createFile(path);
            // Only stores with POSIX attributes are changed. Failures are ignored and the write
            // goes ahead.
            if (Files.getFileStore(path).supportsFileAttributeView(
                    PosixFileAttributeView.class)) {
                Files.setPosixFilePermissions(path, OWNER_ONLY);
            }
        } catch (Exception ignored) {
            // Best effort.
        }
    }
}
