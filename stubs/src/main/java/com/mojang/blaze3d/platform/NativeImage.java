// Stand-in for Blaze3D's NativeImage: an ARGB pixel image held on the Java heap, read from and
// written as PNG through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("Not a readable image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Scales the {@code w} x {@code h} region at ({@code x}, {@code y}) to fill {@code out} (nearest pixel). */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage out) {
        for (int oy = 0; oy < out.height; oy++) {
            int sy = y + (int) ((long) oy * h / out.height);
            for (int ox = 0; ox < out.width; ox++) {
                int sx = x + (int) ((long) ox * w / out.width);
                out.pixels[oy * out.width + ox] = pixels[sy * width + sx];
            }
        }
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, pixels, 0, width);
        if (!ImageIO.write(img, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    /**
     * Does nothing in this stub, so the pixels stay readable after close; the game's NativeImage
     * frees its native pixel memory here and rejects any later use.
     */
    @Override
    public void close() {
    }
}
