package com.brivezo;

/**
 * Runtime toggles for isolating editor behavior.
 *
 * <p>All fields are volatile so they can be flipped and read from different threads.
 */
public final class DebugFlags {
    private DebugFlags() {}

    /** When true (default), the vanilla fast paths are used; false forces the defensive path. */
    private static volatile boolean vanillaFastPaths = true;

    /**
     * Read on each call and not cached, so a flip from another thread applies from the next call
     * on.
     */
    public static boolean useVanillaFastPaths() {
        return vanillaFastPaths;
    }

    public static void setVanillaFastPaths(boolean on) {
        vanillaFastPaths = on;
    }

    /** When true, directional placement is logged for debugging. Off by default. */
    private static volatile boolean logDirectionalPlacement = false;

    /**
     * Callers check this each time they would log, so toggling needs no restart.
     */
    public static boolean logDirectionalPlacement() {
        return logDirectionalPlacement;
    }

    public static void setLogDirectionalPlacement(boolean on) {
        logDirectionalPlacement = on;
    }
}
