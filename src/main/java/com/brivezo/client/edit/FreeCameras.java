package com.brivezo.client.edit;

import com.brivezo.Buildprint;
import com.brivezo.compat.Versioned;

import java.lang.invoke.MethodHandle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Creates the editor's free camera entity through the version-specific
 * {@code FreeCamera} class the compat layer picks. Returns {@code null} when
 * no class fits or creation fails.
 */
public final class FreeCameras {
    /**
     * Resolved once, when the class loads. If it is null, every create() call returns null.
     */
    private static final MethodHandle CONSTRUCTOR = Versioned.constructor(
            "com.brivezo.client.edit.FreeCamera",
            LocalPlayer.class, Minecraft.class);

    private FreeCameras() {}

    public static LocalPlayer create(Minecraft mc) {
        if (CONSTRUCTOR == null) {
            return null;
        }
        try {
            // Catches everything the constructor throws, logs it, and returns null, so the caller
            // stays in player view.
            return (LocalPlayer) CONSTRUCTOR.invoke(mc);
        } catch (Throwable t) {
            Buildprint.LOGGER.error("Buildprint: could not create the editor free camera", t);
            return null;
        }
    }
}
