/*
 * Checks how the performance guardian reacts to a falling frame rate. A one-block build is saved
 * to the schematic library and loaded twice, with the player standing at x 40 and then at x 5, so
 * there is a far copy and a near copy. Frames are then drawn fast, and afterwards at about ten a
 * second, with the guardian ticked after each frame. Fast frames must keep the detail scale at
 * 1.0. Slow frames must drop it to 0.35 and hide only the nearer copy, with a chat line naming the
 * build and the current frame rate.
 */
package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.client.render.RenderBackend262;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerformanceGuardianTest {
    @TempDir
    static Path game;

    /**
     * The player is moved before loading because the near and far copies differ only in where the
     * player stood when each was loaded. Loading finishes through a callback, so ticks run until
     * the reference is set, and the method never returns null.
     */
    private static LoadedSchematic loadAt(Path file, double x, double z) {
        Minecraft.getInstance().player.setPos(x, 64, z);
        AtomicReference<LoadedSchematic> ref = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, ref::set);
        TestWorld.tickUntil(() -> ref.get() != null);
        return ref.get();
    }

    /** Draws frames {@code gapMillis} apart for {@code millis}, ticking the guardian after each, until {@code done}. */
    private static void play(long millis, long gapMillis, BooleanSupplier done) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // The deadline is in nanoTime units: millis 200 gives 200,000,000 ns. Using nanoTime
        // rather than wall-clock time means changes to the clock cannot stretch or cut the loop.
        long end = System.nanoTime() + millis * 1_000_000L;
        // The loop stops at the deadline or as soon as done reports true, whichever comes first.
        // With gapMillis 100, each pass takes at least 100 ms, which is about ten frames a second.
        while (System.nanoTime() < end && !done.getAsBoolean()) {
            mc.gameRenderer.render();
            PerformanceGuardian.tick(mc);
            Thread.sleep(gapMillis);
        }
    }

    @Test
    void lowFrameRateLowersDetailThenHidesTheNearestBuild() throws Exception {
        TestWorld.start(game);
        TestWorld.join("Laggy", null);
        new RenderBackend262().init();
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("stone"));
        Path file = SchematicLoader.saveAsLitematic(s, SchematicLibrary.rootDir().resolve("hut")).orElseThrow();
        LoadedSchematic far = loadAt(file, 40, 0);
        LoadedSchematic near = loadAt(file, 5, 0);
        Minecraft mc = Minecraft.getInstance();
        mc.player.setPos(0.5, 64, 0.5);

        // A smooth second: full detail, nothing hidden.
        while (mc.getFps() == 0) mc.gameRenderer.render();
        // A 200 ms burst with no sleep keeps frames fast. The done check always answers false, so
        // the whole span runs.
        play(200, 0, () -> false);
        assertTrue(mc.getFps() > 60);
        assertEquals(1.0, PerformanceGuardian.detailScale());

        // Ten frames a second: detail steps down at once, and after 1.5 s of it the nearest build goes.
        play(8000, 100, () -> !near.isVisible());
        assertTrue(mc.getFps() <= 15);
        assertEquals(0.35, PerformanceGuardian.detailScale());
        assertFalse(near.isVisible());
        // The far copy at x 40 must stay visible, which shows the guardian did not hide every
        // build at once.
        assertTrue(far.isVisible());
        // The expected text embeds getFps as read after the loop, so it matches the rate the
        // guardian reported.
        assertEquals("Buildprint hid hut to keep the game smooth (" + mc.getFps() + " FPS)",
                mc.player.chat.getLast().getString());
    }
}
