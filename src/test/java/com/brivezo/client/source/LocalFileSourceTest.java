/*
 * Opens the local file source's picker from a menu screen and checks what happens when it is
 * cancelled and when a file is chosen, then checks the path the save dialog returns. The dialog
 * runs on its own named thread; dialogClosed joins that thread, and the client is then ticked so
 * the choice, delivered to the client thread, is acted on. A chosen file is loaded, made active
 * and the screen closed.
 */
package com.brivezo.client.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brivezo.TestWorld;
import com.brivezo.client.NativeFileDialog;
import com.brivezo.schematic.ActiveSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local source's file picker; the platform dialog is src/test/bin/zenity (see README). */
class LocalFileSourceTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.start(game);
        // A level is joined once for the class so a picked file can be loaded into the world.
        TestWorld.join("Home", null);
    }

    /** Waits for the dialog's own thread to end. */
    static void dialogClosed() throws InterruptedException {
        // Finds the dialog thread by name among all live threads and waits up to 10 seconds for
        // it; if it has already ended, nothing is waited for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Buildprint file dialog")) t.join(10_000);
        }
    }

    @Test
    void pickerOpensInTheLibraryAndHandsTheChoiceBackOnTheClientThread() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Screen menu = new Screen(Component.literal("Menu")) {};
        mc.gui.setScreen(menu);
        Path library = SchematicLibrary.rootDir();
        Files.createDirectories(library);
        // The library holds only a text file at this point, so the first picker has no schematic
        // to choose.
        Files.writeString(library.resolve("notes.txt"), "not a schematic");

        // No schematic to pick: the dialog is cancelled, and nothing happens.
        new LocalFileSource().open(menu);
        dialogClosed();
        // One tick lets anything queued for the client thread run before checking that nothing
        // changed.
        mc.tick();
        assertSame(menu, mc.gui.screen());
        assertNull(ActiveSchematic.get());

        Schematic s = new Schematic(2, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("stone"));
        Path hut = SchematicLoader.saveAsLitematic(s, library.resolve("hut")).orElseThrow();
        new LocalFileSource().open(menu);
        dialogClosed();
        // Chosen, and waiting for the client thread's next tick.
        assertNull(ActiveSchematic.get());
        // The schematic becomes active only through client ticks, waited for through the manager's
        // count reaching one.
        TestWorld.tickUntil(() -> SchematicManager.count() == 1);
        assertEquals(hut, ActiveSchematic.get().path());
        // Acting on the chosen file also closes the menu screen.
        assertNull(mc.gui.screen());

        // Save as suggests the name in the library.
        AtomicReference<Path> target = new AtomicReference<>();
        NativeFileDialog.saveSchematic(library, "wall.litematic", target::set);
        TestWorld.tickUntil(() -> target.get() != null);
        // The callback receives the absolute path of the suggested name inside the library.
        assertEquals(library.resolve("wall.litematic").toAbsolutePath(), target.get());
    }
}
