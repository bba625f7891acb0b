package com.brivezo.sync;

/**
 * Turns a caught error into a short, single-line detail for user-facing messages.
 *
 * <p>Walks to the root cause and reports its message, or its class name when it
 * has none. The length cap keeps the text short.
 */
final class SyncErrors {

    /** Longest detail kept before it is cut off with an ellipsis. */
    private static final int MAX_LENGTH = 120;

    private SyncErrors() {
    }

    /**
     * A bounded, single-line description of the root cause, or {@code null} when
     * there is nothing worth saying. Callers treat null as "show the plain message".
     */
    static String detail(Throwable t) {
        if (t == null) return null;
        Throwable cause = t;
        // The second check stops at a Throwable that names itself as its own cause.
        while (cause.getCause() != null && cause != cause.getCause()) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        if (message == null || message.isBlank()) {
            // Anonymous classes have an empty simple name, which gives null.
            return cause.getClass().getSimpleName().isEmpty() ? null : cause.getClass().getSimpleName();
        }
        // One line, no runs of whitespace.
        String cleaned = message.replaceAll("\\s+", " ").trim();
        if (cleaned.isEmpty()) return null;
        // A 130-character message becomes its first 120 characters plus "…", 121 in all.
        return cleaned.length() > MAX_LENGTH ? cleaned.substring(0, MAX_LENGTH) + "\u2026" : cleaned;
    }

    /**
     * Append the root cause to a headline, or return the headline unchanged when
     * there is no detail.
     */
    static String combine(String headline, Throwable t) {
        String detail = detail(t);
        // For example, "Sync failed" becomes "Sync failed (Connection refused)".
        return detail == null ? headline : headline + " (" + detail + ")";
    }
}
