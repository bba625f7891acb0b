// Stand-in for Minecraft's DynamicTexture: a texture made from an image held in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture implements AutoCloseable {
    private final Supplier<String> label;
    private NativeImage pixels;

    /**
     * Only the image is kept here; the game's DynamicTexture also creates a GPU texture and
     * uploads the image to it.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    /** Frees the image. */
    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
