/*
 * Checks that a build's comparison with the world survives leaving it. The test loads a two-block
 * wall over a world holding one of its stones and waits for the diff. It then disconnects, rejoins
 * the same singleplayer world before its blocks arrive, and expects the restored build to report
 * the diff from the first visit.
 */
package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Leaving a world keeps the build's comparison with it for the next visit. */
class DisconnectTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.startClient(game);
    }

    @Test
    void leavingSavesTheDiffsAndTheNextVisitFindsThem() throws Exception {
        ClientLevel level = TestWorld.join("Saved", null);
        // The first tick opens the first start's onboarding; the next one takes up the world's placements.
        Minecraft.getInstance().tick();
        Minecraft.getInstance().tick();
        TestWorld.set(level, 0, 64, 0, Blocks.STONE);
        Schematic wall = new Schematic(2, 1, 1);
        wall.blocks().set(0, 0, 0, BlockStateRef.parse("stone"));
        wall.blocks().set(1, 0, 0, BlockStateRef.parse("stone"));
        Path file = SchematicLoader.saveAsLitematic(wall, SchematicLibrary.rootDir().resolve("wall")).orElseThrow();
        AtomicReference<LoadedSchematic> ref = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, ref::set);
        // The wait runs until the second cell is no longer UNKNOWN, which shows that the diff has
        // covered it and not only the first cell.
        TestWorld.tickUntil(() -> ref.get() != null && DiffCache.get(ref.get()).status(1, 0, 0) != CellStatus.UNKNOWN);
        // The test expects the wall's cell 0,0,0 to sit on the stone set at 0,64,0 and cell 1,0,0
        // on empty space.
        assertEquals(CellStatus.CORRECT, DiffCache.get(ref.get()).status(0, 0, 0));

        Minecraft.getInstance().disconnect();
        // Disconnecting clears the loaded builds, so anything found after rejoining has been
        // restored.
        assertTrue(SchematicManager.all().isEmpty());

        // Back in the world, whose blocks have not come yet: the restored build's diff is the saved one.
        TestWorld.join("Saved", null);
        Minecraft.getInstance().tick();
        // The manager is polled without ticking, waiting up to ten seconds for the restored build
        // to appear.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (SchematicManager.all().isEmpty() && System.nanoTime() < deadline) Thread.sleep(10);
        LoadedSchematic restored = SchematicManager.snapshot().getFirst();
        assertEquals(CellStatus.CORRECT, DiffCache.get(restored).status(0, 0, 0));
        // The new level has no stone at all, so both statuses can only come from the saved diff:
        // one CORRECT cell and one MISSING.
        assertEquals(CellStatus.MISSING, DiffCache.get(restored).status(1, 0, 0));
    }
}
