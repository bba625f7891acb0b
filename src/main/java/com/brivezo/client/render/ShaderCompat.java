package com.brivezo.client.render;

import com.brivezo.Buildprint;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Detects whether an Iris shader pack is in use, through Iris's API looked up by reflection, so the
 * ghost can fall back to vanilla submits. The answer is cached per frame; if Iris is absent or its API
 * fails, no shader pack is assumed.
 */
public final class ShaderCompat {
    private static Method isShaderPackInUse;
    private static Object irisApi;
    private static boolean resolved;
    private static boolean unavailable;
    private static boolean lastAnswer;
    /** Frame on which {@link #lastAnswer} was computed. */
    private static long lastAnswerFrame = Long.MIN_VALUE;
    /**
     * lastAnswerFrame starts at Long.MIN_VALUE, so the first call queries even if beginFrame was
     * never called.
     */
    private static long frame;

    private ShaderCompat() {
    }

    /** Advances the frame counter the per-frame cache keys on. */
    public static void beginFrame() {
        frame++;
    }

    public static boolean shadersActive() {
        // If beginFrame is never called, frame stays fixed and the first answer is returned
        // forever.
        if (lastAnswerFrame == frame) return lastAnswer;
        lastAnswerFrame = frame;
        return lastAnswer = query();
    }

    private static boolean query() {
        // Once marked unavailable, Iris is never asked again for the rest of the session.
        if (unavailable) {
            return false;
        }
        if (!resolved) {
            // This is set before the lookup, so the reflective lookup runs at most once, even when
            // it throws.
            resolved = true;
            if (!FabricLoader.getInstance().isModLoaded("iris")) {
                unavailable = true;
                return false;
            }
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                // getInstance is static, hence the null receiver.
                irisApi = api.getMethod("getInstance").invoke(null);
                isShaderPackInUse = api.getMethod("isShaderPackInUse");
                Buildprint.LOGGER.info("Buildprint: Iris detected — the ghost falls back to vanilla submits while a shader pack is loaded");
            } catch (Throwable t) {
                unavailable = true;
                Buildprint.LOGGER.warn("Iris is present but its API didn't answer; assuming no shader pack", t);
                return false;
            }
        }
        try {
            // Any failure here, including a bad cast of the result, disables the query for good.
            return (boolean) isShaderPackInUse.invoke(irisApi);
        } catch (Throwable t) {
            unavailable = true;
            Buildprint.LOGGER.warn("Iris shader-pack query failed; assuming no shader pack", t);
            return false;
        }
    }
}
