package com.brivezo.schematic;

/**
 * The single schematic currently chosen for the sidebar. Held separately from
 * {@link SchematicManager} so the choice survives independently of the loaded entries.
 */
public final class ActiveSchematic {

    /** May be null when nothing is chosen. */
    private static volatile SchematicFile current;

    private ActiveSchematic() {}

    /**
     * Volatile write, so a choice set on one thread is seen by the next get() on any other thread.
     */
    public static void set(SchematicFile file) { current = file; }

    public static SchematicFile get() { return current; }

    /** Forgets the choice entirely. */
    public static void clear() { current = null; }
}
