package com.brivezo.compat;

/**
 * Holds the current render pass. Typed as {@link Object} so this class doesn't depend on a
 * version-specific render pass type.
 */
public final class RenderPassRef {

    /**
     * Null until set and after clear; callers cast it to the running version's pass type.
     */
    private static Object current;

    private RenderPassRef() {}

    public static void set(Object pass) { current = pass; }

    public static Object get() { return current; }

    public static void clear() { current = null; }
}
