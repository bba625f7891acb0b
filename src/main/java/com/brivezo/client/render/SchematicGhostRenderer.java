/*
 * Forwards ghost-rendering calls to static methods looked up once, at class initialisation,
 * through Versioned.staticMethod against the class name in BASE. Each public method checks its
 * handle for null and returns quietly (false or null for the value-returning ones) when the lookup
 * failed. Any Throwable from a call is caught and passed to warn, so a failing renderer logs
 * instead of breaking the caller's frame.
 */
package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.brivezo.compat.Versioned;
import com.brivezo.schematic.model.Schematic;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Matrix4f;

/**
 * Boundary for the translucent ghost renderers. Each call forwards to a renderer method looked up by name
 * ({@link Versioned}); a handle that couldn't be resolved makes the call a no-op, and failures are logged.
 */
public final class SchematicGhostRenderer {

    /**
     * Class name shared by every lookup below; each handle differs only by method name and
     * MethodType.
     */
    private static final String BASE = "com.brivezo.client.render.SchematicGhostRenderer";

    /**
     * A null handle here is what turns the matching public call into a no-op.
     */
    private static final MethodHandle ON_RESOURCE_RELOAD = Versioned.staticMethod(BASE, "onResourceReload",
            MethodType.methodType(void.class));
    private static final MethodHandle RENDER = Versioned.staticMethod(BASE, "render",
            MethodType.methodType(void.class, LevelRenderContext.class));
    private static final MethodHandle GPU_RENDER = Versioned.staticMethod(BASE, "gpuRender",
            MethodType.methodType(void.class, LevelRenderContext.class));
    /**
     * These parameter types follow the order in which submitPreview passes its arguments to
     * invoke.
     */
    private static final MethodHandle SUBMIT_PREVIEW = Versioned.staticMethod(BASE, "submitPreview",
            MethodType.methodType(void.class, Minecraft.class, Schematic.class, SubmitNodeCollector.class, int.class, Matrix4f.class));
    private static final MethodHandle PREVIEW_COMPLETE = Versioned.staticMethod(BASE, "previewComplete",
            MethodType.methodType(boolean.class, Schematic.class));
    private static final MethodHandle PREVIEW_BOUNDS = Versioned.staticMethod(BASE, "previewBounds",
            MethodType.methodType(float[].class, Minecraft.class, Schematic.class));

    private SchematicGhostRenderer() {}

    public static void onResourceReload() { invoke(ON_RESOURCE_RELOAD, "onResourceReload"); }

    public static void render(LevelRenderContext context) {
        if (RENDER == null) return;
        try { RENDER.invoke(context); } catch (Throwable t) { warn("render", t); }
    }

    public static void gpuRender(LevelRenderContext context) {
        if (GPU_RENDER == null) return;
        try { GPU_RENDER.invoke(context); } catch (Throwable t) { warn("gpuRender", t); }
    }

    public static void submitPreview(Minecraft mc, Schematic s, SubmitNodeCollector collector, int alpha, Matrix4f modelView) {
        if (SUBMIT_PREVIEW == null) return;
        try { SUBMIT_PREVIEW.invoke(mc, s, collector, alpha, modelView); } catch (Throwable t) { warn("submitPreview", t); }
    }

    /**
     * Returns false both when the handle is missing and when the call throws, so callers cannot
     * tell the two cases apart.
     */
    public static boolean previewComplete(Schematic s) {
        if (PREVIEW_COMPLETE == null) return false;
        try { return (boolean) PREVIEW_COMPLETE.invoke(s); } catch (Throwable t) { warn("previewComplete", t); return false; }
    }

    /**
     * Returns null when the handle is missing or the call fails, so callers must check the result
     * before using the array.
     */
    public static float[] previewBounds(Minecraft mc, Schematic s) {
        if (PREVIEW_BOUNDS == null) return null;
        try { return (float[]) PREVIEW_BOUNDS.invoke(mc, s); } catch (Throwable t) { warn("previewBounds", t); return null; }
    }

    /**
     * No-argument path, used only by onResourceReload.
     */
    private static void invoke(MethodHandle handle, String name) {
        if (handle == null) return;
        try { handle.invoke(); } catch (Throwable t) { warn(name, t); }
    }

    /**
     * Logs without rethrowing, so the rest of the caller's render work still runs.
     */
    private static void warn(String name, Throwable t) {
        Buildprint.LOGGER.warn("Buildprint: ghost renderer {} failed", name, t);
    }
}
