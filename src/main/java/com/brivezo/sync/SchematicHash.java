/*
 * Hashes bytes or a whole file with SHA-256 and checks that a string has the exact shape such a
 * hash produces.
 */
package com.brivezo.sync;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * The content hash a sync session names a build file by: lowercase hex SHA-256 of the
 * file's bytes, safe to put in a URL path.
 */
public final class SchematicHash {

    private SchematicHash() {
    }

    /** The hash of a file's bytes, or null when it can't be read. */
    public static String of(Path file) {
        try {
            return of(Files.readAllBytes(file));
        } catch (Exception e) {
            // Any failure, including a missing or unreadable file, turns into null rather than an
            // exception.
            return null;
        }
    }

    public static String of(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            // SHA-256 is a required algorithm on every Java platform, so this is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /** Whether the text is a hash of this form; null is not. */
    public static boolean isValid(String hash) {
        // 64 lowercase hex digits is the 32-byte digest; uppercase hex is rejected.
        return hash != null && hash.matches("[0-9a-f]{64}");
    }
}
