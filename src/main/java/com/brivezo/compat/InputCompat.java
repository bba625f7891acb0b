package com.brivezo.compat;

import com.brivezo.Buildprint;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;

/**
 * Version-independent access to {@code InputConstants.isKeyDown}, which takes only the key code on
 * 26.3+ and a {@link Window} plus the key code before that.
 */
public final class InputCompat {

    private InputCompat() {}

    // Bound reflectively so the class loads on either signature.
    private static final MethodHandle IS_KEY_DOWN = bindIsKeyDown();

    /**
     * True while the key is held; false when binding failed or the call throws.
     */
    public static boolean isKeyDown(int keyCode) {
        if (IS_KEY_DOWN == null) return false; // bind failed (logged); treat the modifier as never held
        try {
            if (McVersion.IS_26_3_PLUS) {
                // invokeExact needs the call site to match the bound type (int)boolean exactly,
                // hence the boolean cast; a mismatch throws and reads as not held.
                return (boolean) IS_KEY_DOWN.invokeExact(keyCode);
            }
            return (boolean) IS_KEY_DOWN.invokeExact(Minecraft.getInstance().getWindow(), keyCode);
        } catch (Throwable t) {
            return false;
        }
    }

    private static MethodHandle bindIsKeyDown() {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
            // Must pick the same signature as the branch in isKeyDown, or every invokeExact call
            // fails.
            if (McVersion.IS_26_3_PLUS) {
                return lookup.findStatic(InputConstants.class, "isKeyDown",
                        MethodType.methodType(boolean.class, int.class));
            }
            return lookup.findStatic(InputConstants.class, "isKeyDown",
                    MethodType.methodType(boolean.class, Window.class, int.class));
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("Buildprint: could not bind InputConstants.isKeyDown on Minecraft {} — modifier-key shortcuts will read as never held", McVersion.raw(), e);
            return null;
        }
    }
}
