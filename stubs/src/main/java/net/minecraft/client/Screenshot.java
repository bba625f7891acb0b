// Stand-in for Minecraft's Screenshot: reads a render target back into an image. There is no real
// GPU, so the image is the target's size and blank.
package net.minecraft.client;

import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {}

    /** Hands the image to {@code callback}, which owns and closes it. */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        callback.accept(new NativeImage(target.width, target.height, false));
    }
}
