package com.brivezo.client.integration;

import com.brivezo.Buildprint;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Soft reflective adapter to Sorted's public storage-lookup API
 * ({@code com.sorted.api.SortedLookup}).
 *
 * <p>buildprint never hard-links the mod, so it calls Sorted through this bridge
 * via {@link FabricLoader} + reflection and degrades cleanly (returning empty
 * counts) when the mod isn't installed or exposes no lookup API.
 *
 * <p>buildprint holds no copy of Sorted's data: every answer is asked fresh, and
 * an absent index just means "no storage data right now", never an error.
 */
public final class SortedBridge {

    /** Lookups use the WORLD scope. */
    private static final String SCOPE = "WORLD";

    /**
     * Read once when the class loads; the set of loaded mods does not change at runtime.
     */
    private static final boolean INSTALLED = FabricLoader.getInstance().isModLoaded("sorted");

    /**
     * A null handle means that call is unavailable, and its public method then returns its empty
     * answer.
     */
    private static Method mIsAvailable, mIsTrustworthy, mCountAll, mLocate, mIndexedContainers;
    private static boolean bound;

    private SortedBridge() {}

    private static synchronized void bind() {
        if (bound) return;
        // Set before trying, so binding is attempted once and not on every call. The lock keeps
        // two threads from binding at the same time.
        bound = true;
        if (!INSTALLED) return;
        try {
            Class<?> api = Class.forName("com.sorted.api.SortedLookup");
            mIsAvailable = api.getMethod("isAvailable");
            mIsTrustworthy = api.getMethod("isTrustworthy");
            mIndexedContainers = api.getMethod("indexedContainers");
            mCountAll = api.getMethod("countAll", java.util.Collection.class, String.class);
            mLocate = api.getMethod("locate", String.class, String.class);
            Buildprint.LOGGER.info("[buildprint] Sorted detected — storage lookups enabled");
        } catch (ReflectiveOperationException | LinkageError e) {
            Buildprint.LOGGER.info(
                    "[buildprint] Sorted is installed but has no lookup API — storage lookups disabled ({})", e.toString());
            // Only this handle is cleared, so isAvailable turns false. Handles resolved before the
            // failure stay set for their own methods.
            mIsAvailable = null;
        }
    }

    /** True when Sorted's lookup API is present and reports itself available.
     *  Always false when Sorted isn't installed. */
    public static boolean isAvailable() {
        bind();
        if (mIsAvailable == null) return false;
        return (boolean) call(mIsAvailable, false);
    }

    /** True when Sorted reports its index as trustworthy. */
    public static boolean isTrustworthy() {
        bind();
        return mIsTrustworthy != null && (boolean) call(mIsTrustworthy, false);
    }

    /** The index's size in indexed containers. 0 when unavailable. */
    public static int indexedContainers() {
        bind();
        return mIndexedContainers == null ? 0 : (int) call(mIndexedContainers, 0);
    }

    /**
     * Counts for many items at once across the WORLD scope: {@code itemId → owned
     * count}. Returns an empty map when Sorted's lookup API is absent, the call
     * fails, or {@code itemIds} is null or empty — so callers can treat an empty
     * map as "no storage data" without special-casing.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> countAll(Collection<String> itemIds) {
        bind();
        if (mCountAll == null || itemIds == null || itemIds.isEmpty()) return Map.of();
        try {
            // The null receiver invokes the API methods as static. A throw inside the API arrives
            // as InvocationTargetException, which is caught below.
            Object out = mCountAll.invoke(null, itemIds, SCOPE);
            // A result that is not a Map counts as no data.
            return out instanceof Map ? (Map<String, Integer>) out : Map.of();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Map.of();
        }
    }

    /** Total indexed copies of {@code itemId} in the WORLD scope; 0 = nowhere/absent. */
    public static int locate(String itemId) {
        bind();
        if (mLocate == null || itemId == null) return 0;
        try {
            return (int) mLocate.invoke(null, itemId, SCOPE);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Any reflective or runtime failure of a no-argument static call returns the caller's
     * fallback.
     */
    private static Object call(Method m, Object fallback) {
        try {
            return m.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return fallback;
        }
    }
}
