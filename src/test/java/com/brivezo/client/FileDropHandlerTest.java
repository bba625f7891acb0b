/*
 * Checks that dropping files on the game window loads only the schematic and announces it in chat.
 */
package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Only the common entrypoint runs here, so the drop handler is installed by hand before the files
 * are dropped.
 */
class FileDropHandlerTest {
    @TempDir
    static Path gameDir;

    @Test
    void aSchematicDroppedOnTheWindowIsLoadedAndOtherFilesAreNot() throws Exception {
        TestWorld.start(gameDir);
        TestWorld.join("Home", null);
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("stone"));
        Path hut = SchematicLoader.saveAsLitematic(s, SchematicLibrary.rootDir().resolve("hut")).orElseThrow();
        // A plain text file is dropped alongside the schematic, and the count of exactly one shows
        // that it was ignored.
        Path notes = Files.writeString(gameDir.resolve("notes.txt"), "not a schematic");

        // The client tick installs the handler once the window is up.
        Minecraft mc = Minecraft.getInstance();
        FileDropHandler.install(mc.getWindow().handle());
        // Both paths arrive in a single drop, with the text file first, so ignoring it must not
        // stop the schematic that follows.
        mc.getWindow().drop(notes.toString(), hut.toString());

        // The load completes over client ticks, so the test waits for the count rather than
        // checking straight after the drop.
        TestWorld.tickUntil(() -> SchematicManager.count() == 1);
        assertEquals("hut", SchematicManager.snapshot().getFirst().displayName());
        assertTrue(mc.player.chat.stream().anyMatch(c -> c.getString().equals("Loading dropped schematic hut.litematic...")));
    }
}
