/*
 * Forwards four overlay entry points to static method handles that are resolved once, at class
 * initialization, through Versioned.staticMethod for BASE and the same method names. A handle that
 * comes back null turns its entry point into a no-op. Any throwable raised by the target is logged
 * as a warning and swallowed, so callers never see a failure.
 */
package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.brivezo.compat.Versioned;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;

public final class OverlayGpuRenderer {

    private static final String BASE = "com.brivezo.client.render.OverlayGpuRenderer";

    /**
     * Each handle's MethodType must match the target's signature exactly: void with no arguments,
     * or void taking a LevelRenderContext.
     */
    private static final MethodHandle ON_RESOURCE_RELOAD =
        Versioned.staticMethod(BASE, "onResourceReload", MethodType.methodType(void.class));
    private static final MethodHandle RENDER_BATCHED =
        Versioned.staticMethod(BASE, "renderBatched", MethodType.methodType(void.class, LevelRenderContext.class));
    private static final MethodHandle RENDER_FALLBACK =
        Versioned.staticMethod(BASE, "renderFallback", MethodType.methodType(void.class, LevelRenderContext.class));
    private static final MethodHandle DRAW_AFTER_LEVEL =
        Versioned.staticMethod(BASE, "drawAfterLevel", MethodType.methodType(void.class));

    private OverlayGpuRenderer() {}

    public static void onResourceReload() { invoke(ON_RESOURCE_RELOAD, "onResourceReload"); }
    public static void renderBatched(LevelRenderContext ctx) { withContext(RENDER_BATCHED, "renderBatched", ctx); }
    public static void renderFallback(LevelRenderContext ctx) { withContext(RENDER_FALLBACK, "renderFallback", ctx); }
    public static void drawAfterLevel() { invoke(DRAW_AFTER_LEVEL, "drawAfterLevel"); }

    /**
     * Passes the context through as the handle's single argument; a missing handle is skipped
     * without logging.
     */
    private static void withContext(MethodHandle handle, String name, LevelRenderContext ctx) {
        if (handle == null) return;
        try { handle.invoke(ctx); }
        catch (Throwable t) { warn(name, t); }
    }

    private static void invoke(MethodHandle handle, String name) {
        if (handle == null) return;
        try { handle.invoke(); }
        catch (Throwable t) { warn(name, t); }
    }

    /**
     * The throwable is passed as the last argument after the placeholder's value, so the logger
     * records its stack trace.
     */
    private static void warn(String name, Throwable t) {
        Buildprint.LOGGER.warn("Buildprint: overlay renderer {} failed", name, t);
    }
}
