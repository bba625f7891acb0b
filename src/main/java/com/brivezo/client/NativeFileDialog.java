/*
 * Shows the platform's file dialog through tinyfd, either to open a schematic of any known format
 * or to save a .litematic. Both public methods work out a title and a start path on the calling
 * thread. They then hand the native call to show, which runs it on a daemon thread inside a
 * MemoryStack frame. A chosen path is posted back to the client thread with Minecraft.execute. A
 * cancel, a blank answer or a thrown error calls nothing, so callers must not wait for the
 * callback.
 */
package com.brivezo.client;

import com.brivezo.Buildprint;
import com.brivezo.schematic.SchematicLibrary;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * The platform's own file dialog (LWJGL's tinyfd). The dialog blocks while open, so it runs on its
 * own thread; the chosen path is handed back on the client thread, and a cancel hands back nothing.
 */
public final class NativeFileDialog {

    private NativeFileDialog() {
    }

    /** Picks a schematic of any format the library knows, starting in {@code dir}. */
    public static void openSchematic(Path dir, Consumer<Path> onChosen) {
        // "*.bp", "*.litematic", ... in a stable order.
        List<String> patterns = SchematicLibrary.KNOWN_FORMATS.keySet().stream().sorted().map(e -> "*." + e).toList();
        String title = Component.translatable("buildprint.file_dialog.open").getString();
        // The trailing separator makes tinyfd open inside the folder rather than select it.
        String start = dir.toAbsolutePath() + File.separator;
        show(onChosen, stack -> TinyFileDialogs.tinyfd_openFileDialog(title, start,
                filters(stack, patterns), "Schematics", false));
    }

    /** Picks where to save a {@code .litematic}, suggesting {@code name} in {@code dir}. */
    public static void saveSchematic(Path dir, String name, Consumer<Path> onChosen) {
        String title = Component.translatable("buildprint.file_dialog.save").getString();
        // A full path to a file name rather than a folder, so the dialog opens in dir with name
        // already filled in.
        String start = dir.resolve(name).toAbsolutePath().toString();
        show(onChosen, stack -> TinyFileDialogs.tinyfd_saveFileDialog(title, start,
                filters(stack, List.of("*.litematic")), "Litematica"));
    }

    private static PointerBuffer filters(MemoryStack stack, List<String> patterns) {
        // One pointer per pattern, and each UTF8 string goes on the same stack, so the buffer is
        // valid only until show pops the frame.
        PointerBuffer buf = stack.mallocPointer(patterns.size());
        for (String p : patterns) buf.put(stack.UTF8(p));
        // flip sets the limit to the number of patterns written and the position to 0, so tinyfd
        // reads every pattern from the start.
        return buf.flip();
    }

    private static void show(Consumer<Path> onChosen, Function<MemoryStack, String> dialog) {
        Thread t = new Thread(() -> {
            String chosen;
            // The frame is pushed on the dialog thread itself, since MemoryStack is per thread; it
            // is popped as soon as the dialog returns.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                chosen = dialog.apply(stack);
            } catch (Throwable e) {
                Buildprint.LOGGER.warn("Buildprint: the file dialog failed", e);
                return;
            }
            // Null means the player cancelled.
            if (chosen == null || chosen.isBlank()) return;
            Path path = Path.of(chosen);
            Minecraft.getInstance().execute(() -> onChosen.accept(path));
        }, "Buildprint file dialog");
        // A daemon thread, so a dialog left open never keeps the process alive on exit.
        t.setDaemon(true);
        t.start();
    }
}
