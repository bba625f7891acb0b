package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.brivezo.compat.Versioned;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Reflective access to the ghosting {@link net.minecraft.client.renderer.SubmitNodeCollector}
 * wrapper, so this class does not link against it directly.
 *
 * <p>If the wrapper is unavailable or fails, the delegate is used unchanged and
 * entities and block entities render opaque.
 */
public final class GhostCollectors {

    /**
     * Named by string so this class has no compile-time link to the wrapper.
     */
    private static final String BASE = "com.brivezo.client.render.GhostingSubmitCollector";

    /**
     * A null handle is treated as unavailable by both methods below.
     */
    private static final MethodHandle WRAP = Versioned.staticMethod(BASE, "wrap",
            MethodType.methodType(SubmitNodeCollector.class, SubmitNodeCollector.class, int.class));
    private static final MethodHandle CLEAR_CACHE = Versioned.staticMethod(BASE, "clearCache",
            MethodType.methodType(void.class));

    private GhostCollectors() {
    }

    public static SubmitNodeCollector wrap(SubmitNodeCollector delegate, int alpha) {
        if (WRAP == null) return delegate;
        try {
            // Any failure logs a warning on each call and falls back to the unwrapped delegate.
            return (SubmitNodeCollector) WRAP.invoke(delegate, alpha);
        } catch (Throwable t) {
            Buildprint.LOGGER.warn(
                    "Buildprint: ghost collector unavailable; entities and block entities will render opaque", t);
            return delegate;
        }
    }

    public static void clearCache() {
        if (CLEAR_CACHE == null) return;
        try {
            // Failure is logged at debug only and otherwise ignored.
            CLEAR_CACHE.invoke();
        } catch (Throwable t) {
            Buildprint.LOGGER.debug("Buildprint: clearing the ghost render-type cache failed", t);
        }
    }
}
