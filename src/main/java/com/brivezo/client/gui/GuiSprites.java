package com.brivezo.client.gui;

import com.brivezo.Buildprint;
import com.brivezo.compat.Versioned;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Sprite-blit shim. The version-specific implementations live in
 * {@link GuiSprites262} / {@link GuiSprites263}; {@link Versioned} binds the
 * matching one at runtime. Calls are skipped when nothing could be bound, and
 * failures are logged rather than thrown.
 */
public final class GuiSprites {

    /**
     * Shared name prefix of GuiSprites262 and GuiSprites263, from which Versioned binds one
     * implementation.
     */
    private static final String BASE = "com.brivezo.client.gui.GuiSprites";

    /**
     * Each MethodType must match the bound method's signature exactly, and invokeExact
     * additionally needs the call-site types to match. A parameter changed in only one place fails
     * at binding or at call time. A handle may be null.
     */
    private static final MethodHandle BLIT = Versioned.staticMethod(BASE, "blit",
            MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
                    int.class, int.class, int.class, int.class));
    /**
     * Argument order is texW, texH, u, v, x, y, w, h, and every call site must keep it.
     */
    private static final MethodHandle BLIT_REGION = Versioned.staticMethod(BASE, "blitRegion",
            MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
                    int.class, int.class, int.class, int.class, int.class, int.class,
                    int.class, int.class));
    private static final MethodHandle CROSSHAIR = Versioned.staticMethod(BASE, "crosshair",
            MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
                    int.class, int.class, int.class, int.class));

    private GuiSprites() {
    }

    /** Blit {@code sprite} at ({@code x}, {@code y}) sized {@code w}×{@code h}. */
    public static void blit(GuiGraphicsExtractor ctx, Identifier sprite, int x, int y, int w, int h) {
        // With no bound implementation the call is skipped silently, without logging.
        if (BLIT == null) return;
        try {
            // invokeExact needs the arguments exactly as declared (primitive ints) and a discarded
            // void result.
            BLIT.invokeExact(ctx, sprite, x, y, w, h);
        } catch (Throwable t) {
            warn("blit", t);
        }
    }

    /**
     * Draw a {@code w}×{@code h} window of a {@code texW}×{@code texH} sprite,
     * starting at ({@code u}, {@code v}), onto ({@code x}, {@code y}).
     */
    public static void blitRegion(GuiGraphicsExtractor ctx, Identifier sprite,
                                  int texW, int texH, int u, int v, int x, int y, int w, int h) {
        if (BLIT_REGION == null) return;
        try {
            BLIT_REGION.invokeExact(ctx, sprite, texW, texH, u, v, x, y, w, h);
        } catch (Throwable t) {
            warn("blitRegion", t);
        }
    }

    /** Blit a crosshair sprite at ({@code x}, {@code y}) sized {@code w}×{@code h}. */
    public static void crosshair(GuiGraphicsExtractor ctx, Identifier sprite, int x, int y, int w, int h) {
        if (CROSSHAIR == null) return;
        try {
            CROSSHAIR.invokeExact(ctx, sprite, x, y, w, h);
        } catch (Throwable t) {
            warn("crosshair", t);
        }
    }

    private static void warn(String name, Throwable t) {
        Buildprint.LOGGER.warn("Buildprint: GUI sprite {} failed", name, t);
    }
}
