package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

public final class PreviewCapture {

    /** Preview is stored as a 16:9 PNG regardless of the window's shape. */
    public static final int OUT_WIDTH = 1600;
    public static final int OUT_HEIGHT = 900;

    private PreviewCapture() {}

    /**
     * Crops the given GUI-pixel panel out of a screenshot of the main render target and hands back
     * an encoded PNG on the client thread. {@code done} receives {@code null} on failure.
     */
    public static void capture(int guiX0, int guiY0, int guiW, int guiH, Consumer<byte[]> done) {
        Minecraft mc = Minecraft.getInstance();
        double scale = mc.getWindow().getGuiScale();
        // GUI pixels are scaled to framebuffer pixels. For example, scale 2 turns x 100 into 200.
        // Width and height are at least 1.
        int px = (int) Math.round(guiX0 * scale);
        int py = (int) Math.round(guiY0 * scale);
        int pw = Math.max(1, (int) Math.round(guiW * scale));
        int ph = Math.max(1, (int) Math.round(guiH * scale));

        try {
            // The callback owns the image and closes it here. The result, or null on failure, is
            // handed to done on the client thread via mc.execute.
            Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
                byte[] png;
                try (NativeImage source = image) {
                    png = cropAndEncode(source, px, py, pw, ph);
                } catch (Exception e) {
                    Buildprint.LOGGER.warn("Buildprint: preview capture failed", e);
                    png = null;
                }
                byte[] result = png;
                mc.execute(() -> done.accept(result));
            });
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Buildprint: could not read the frame back for a preview", e);
            // When the readback throws synchronously, done is called directly on the calling
            // thread.
            done.accept(null);
        }
    }

    /**
     * Clamps (x,y,w,h) to {@code source}, scales that rectangle into a fresh
     * OUT_WIDTH x OUT_HEIGHT {@link NativeImage}, then encodes it.
     */
    private static byte[] cropAndEncode(NativeImage source, int x, int y, int w, int h) throws Exception {
        int maxW = source.getWidth();
        int maxH = source.getHeight();
        // Clamps x to [0, maxW-1] and w to [1, maxW-x]. For example, a 1920-wide frame with x 1900
        // and w 100 gives w 20. The output is always 1600x900, so a crop that is not 16:9 is
        // stretched.
        x = Math.max(0, Math.min(x, maxW - 1));
        y = Math.max(0, Math.min(y, maxH - 1));
        w = Math.max(1, Math.min(w, maxW - x));
        h = Math.max(1, Math.min(h, maxH - y));

        try (NativeImage out = new NativeImage(OUT_WIDTH, OUT_HEIGHT, false)) {
            source.resizeSubRectTo(x, y, w, h, out);
            return toPngBytes(out);
        }
    }

    private static byte[] toPngBytes(NativeImage image) throws Exception {
        // NativeImage is written to a temporary file and read back as bytes. The file is deleted
        // even when writing or reading fails.
        Path tmp = Files.createTempFile("buildprint-preview", ".png");
        try {
            image.writeToFile(tmp);
            return Files.readAllBytes(tmp);
        } finally {
            try { Files.deleteIfExists(tmp); } catch (Exception ignored) {}
        }
    }
}
