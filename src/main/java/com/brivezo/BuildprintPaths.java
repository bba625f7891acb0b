package com.brivezo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Single source of truth for Buildprint's on-disk layout.
 *
 * <p>All mod-owned files live under {@code config/buildprint/}.
 */
public final class BuildprintPaths {

    private BuildprintPaths() {}

    /** {@code <config>/buildprint/}. */
    public static Path root() {
        // Every other path is resolved from this root, so moving the root moves all mod-owned
        // files with it.
        return FabricLoader.getInstance().getConfigDir().resolve("buildprint");
    }

    public static Path config() {
        return root().resolve("config.json");
    }

    public static Path placements() {
        return root().resolve("placements");
    }

    public static Path diffs() {
        return root().resolve("diffs");
    }

    public static Path library() {
        return root().resolve("library.json");
    }

    public static Path account() {
        return root().resolve("account.json");
    }

    public static Path sync() {
        return root().resolve("sync.json");
    }

    /**
     * One-time migration of the old layout:
     *  - {@code config/buildprint.json}      → {@code config/buildprint/config.json}
     *  - {@code .minecraft/buildprint/{placements,diffs,library.json}}
     *                                        → {@code config/buildprint/…}
     * Idempotent and non-destructive: never overwrites an existing new-location file, and only
     * removes the old {@code buildprint/} folder once it is empty. Safe to call every startup.
     */
    public static void migrateLegacy() {
        try {
            var loader = FabricLoader.getInstance();
            Path root = root();
            Files.createDirectories(root);

            // Safe to repeat: once the old file has moved, or the new one already exists, this
            // does nothing.
            moveIfAbsent(loader.getConfigDir().resolve("buildprint.json"), config());

            Path oldData = loader.getGameDir().resolve("buildprint");
            // When the config dir and the game dir are the same, old and new folders coincide and
            // nothing must be moved into itself.
            if (Files.isDirectory(oldData) && !oldData.equals(root)) {
                moveIfAbsent(oldData.resolve("placements"), placements());
                moveIfAbsent(oldData.resolve("diffs"), diffs());
                moveIfAbsent(oldData.resolve("library.json"), library());
                try {
                    // The folder is removed only when empty, so files that were not migrated stay
                    // in place together with their folder.
                    if (isEmptyDir(oldData)) Files.delete(oldData);
                } catch (IOException ignored) {
                    // Best effort — leave the old folder if it can't be removed.
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed so startup continues. Items that did not move
            // are retried next launch, because moveIfAbsent skips whatever already moved.
            Buildprint.LOGGER.warn("Buildprint data migration to config/buildprint failed", e);
        }
    }

    private static void moveIfAbsent(Path from, Path to) throws IOException {
        // Never overwrites: an existing destination always wins over the old copy.
        if (!Files.exists(from) || Files.exists(to)) return;
        Files.createDirectories(to.getParent());
        try {
            // Atomic move fails where unsupported, for example across file stores. The plain move
            // that follows can still throw for a non-empty directory there.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicUnsupported) {
            Files.move(from, to);
        }
    }

    private static boolean isEmptyDir(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Closing the stream releases the open directory handle before the caller tries to
            // delete the folder.
            return s.findAny().isEmpty();
        }
    }
}
