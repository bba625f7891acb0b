/*
 * Reads, writes and deletes one JSON account file at BuildprintPaths.account() with Gson. load
 * returns null for a missing, unreadable or tokenless file, and callers treat all of these as
 * signed out. save and clear log failures rather than throw. save narrows the file to owner read
 * and write on POSIX filesystems, both before and after writing.
 */
package com.brivezo.marketplace.auth;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * The signed-in marketplace account, remembered on disk so a restart stays signed in.
 */
public final class AccountStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The account file holds a session token: only its owner may read or write it. */
    private static final Set<PosixFilePermission> OWNER_ONLY =
            Set.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE);

    private AccountStore() {
    }

    /** The session token, when it expires, and the profile {@code /auth/me} answered. */
    public static final class Account {
        /**
         * Must be non-blank, or load discards the whole account.
         */
        public String token;
        /** Epoch milliseconds; 0 when the server gave no expiry. */
        @SerializedName("expires_at")
        public long expiresAt;
        public String id;
        public String username;
        public String email;
        public String role;
    }

    /** The remembered account, or null when there is none or it can't be read. */
    public static Account load() {
        Path path = BuildprintPaths.account();
        if (!Files.exists(path)) return null;
        try (Reader r = Files.newBufferedReader(path)) {
            Account a = GSON.fromJson(r, Account.class);
            // A file without a token is no session.
            return a != null && a.token != null && !a.token.isBlank() ? a : null;
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Buildprint: could not read the marketplace account", e);
            return null;
        }
    }

    public static void save(Account account) {
        Path path = BuildprintPaths.account();
        try {
            // The parent folders come first, because restrictPermissions creates the file itself.
            Files.createDirectories(path.getParent());
            // Owner-only before the token is written, and again after.
            restrictPermissions(path);
            try (Writer w = Files.newBufferedWriter(path)) {
                GSON.toJson(account, w);
            }
            restrictPermissions(path);
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Buildprint: could not remember the marketplace account", e);
        }
    }

    public static void clear() {
        try {
            // A missing file is not an error; any other failure is only logged.
            Files.deleteIfExists(BuildprintPaths.account());
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Buildprint: could not forget the marketplace account", e);
        }
    }

    /** Create the file if missing and set mode 600 where the filesystem has POSIX attributes. */
    private static void restrictPermissions(Path path) {
        // Every failure is swallowed, so save goes on to write even when the mode could not be
        // set.
        try {
            if (!Files.exists(path)) Files.createFile(path);
            if (Files.getFileStore(path).supportsFileAttributeView(
                    PosixFileAttributeView.class)) {
                Files.setPosixFilePermissions(path, OWNER_ONLY);
            }
        } catch (Exception ignored) {
            // Best effort.
        }
    }
}
