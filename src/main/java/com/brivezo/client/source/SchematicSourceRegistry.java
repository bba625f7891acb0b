package com.brivezo.client.source;

import java.util.ArrayList;
import java.util.List;

/**
 * Static list of registered sources; {@link #all()} returns an immutable snapshot.
 */
public final class SchematicSourceRegistry {
    /**
     * Unsynchronized, and registration order is kept.
     */
    private static final List<SchematicSource> SOURCES = new ArrayList<>();

    private SchematicSourceRegistry() {}

    public static void register(SchematicSource source) {
        SOURCES.add(source);
    }

    public static List<SchematicSource> all() {
        // Fresh unmodifiable copy each call; a registered null source makes this throw.
        return List.copyOf(SOURCES);
    }
}
