/*
 * Registers the mod's four HUD elements, loads a two-brick wall whose first brick is already laid,
 * and reads the text and gizmos of rendered frames to check each element. Setup waits until the
 * diff marks cell (1,0,0) as MISSING, so every test starts with the wall half built. look turns
 * the player toward a point by computing yaw and pitch from the eye position. Tests then move the
 * player, sometimes change world blocks, tick the planner or switch the profiler on, render a
 * frame and inspect its text.
 */
package com.brivezo.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.Buildprint;
import com.brivezo.TestWorld;
import com.brivezo.client.assist.NextBlockPlanner;
import com.brivezo.client.debug.Profiler;
import com.brivezo.client.debug.ProfilerHud;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD elements over stand-in frames, registered as the client's start registers them. */
class HudTest {
    @TempDir
    static Path game;
    /**
     * Shared by all tests; set once in load.
     */
    static LoadedSchematic loaded;

    @BeforeAll
    static void load() throws Exception {
        TestWorld.start(game);
        ClientLevel level = TestWorld.join("Huds", null);
        new RenderBackend262().init();
        // Registered by hand in setup; addLast appends, so the elements draw in the order written
        // here.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(Buildprint.MOD_ID, "build_status"),
                (ctx, delta) -> BuildStatusHud.render(ctx));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(Buildprint.MOD_ID, "look_at_info"),
                (ctx, delta) -> LookAtInfoHud.render(ctx));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(Buildprint.MOD_ID, "next_block"),
                (ctx, delta) -> NextBlockHint.renderHud(ctx));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(Buildprint.MOD_ID, "profiler"),
                (ctx, delta) -> ProfilerHud.render(ctx));
        // A short wall: two bricks on the floor, the first already laid.
        Schematic s = new Schematic(2, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("bricks"));
        s.blocks().set(1, 0, 0, BlockStateRef.parse("bricks"));
        // A 6x6 stone floor at y = 63, x and z from -2 to 3, gives the player ground at y = 64
        // around the wall.
        for (int x = -2; x <= 3; x++) for (int z = -2; z <= 3; z++) TestWorld.set(level, x, 63, z, Blocks.STONE);
        // The brick at cell (0,0,0) is already laid, so the build is 1 of 2 done: the 50% and 1
        // left shown by the status panel.
        TestWorld.set(level, 0, 64, 0, Blocks.BRICKS);
        Path file = SchematicLoader.saveAsLitematic(s, SchematicLibrary.rootDir().resolve("wall")).orElseThrow();
        AtomicReference<LoadedSchematic> ref = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, ref::set);
        TestWorld.tickUntil(() -> ref.get() != null);
        loaded = ref.get();
        TestWorld.tickUntil(() -> {
            DiffService.tick(Minecraft.getInstance());
            // Waits for MISSING rather than any known status, so the brick at x = 1 is reported
            // missing before any test runs.
            return DiffCache.get(loaded).status(1, 0, 0) == CellStatus.MISSING;
        });
    }

    /** Puts the player's feet at {@code feet}, the eyes turned to {@code at}. */
    private static void look(Vec3 feet, Vec3 at) {
        // Vector from the eyes, 1.62 above the feet as for a standing player, to the target.
        Vec3 d = at.subtract(feet.add(0, 1.62, 0));
        // Yaw atan2(-dx, dz) makes yaw 0 face +Z; pitch is the negated elevation, so a target
        // below the eyes gives a positive pitch. Example: feet (1.5, 64, -0.5) to (1.5, 64.5, 0.5)
        // gives d = (0, -1.12, 1), yaw 0, pitch about 48 degrees.
        Minecraft.getInstance().player.snapTo(feet.x, feet.y, feet.z, (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
                (float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }

    @Test
    void buildStatusShowsTheBuildInsideItsPlacementAndLookAtTheBlockLookedAt() {
        Minecraft mc = Minecraft.getInstance();
        Vec3 brick = new Vec3(1.5, 64.5, 0.5);
        look(new Vec3(1.5, 64, -0.5), brick); // inside the wall, at its missing brick
        List<String> text = mc.gameRenderer.render().text();
        assertTrue(text.containsAll(List.of("wall", "50%", "1 left")), text.toString());
        // The look-at readout is painted inside the panel, and not again in a card of its own.
        assertTrue(Collections.indexOfSubList(text, List.of("Missing block", "Place ", "Bricks")) >= 0, text.toString());
        assertEquals(1, Collections.frequency(text, "Missing block"));

        // Outside the placement: no panel, the look-at card alone, here on a wrong block.
        TestWorld.set(mc.level, 1, 64, 0, Blocks.STONE);
        // From z = -2.5 the player stands outside the placement but still looks at the stone now
        // at (1, 64, 0).
        look(new Vec3(1.5, 64, -2.5), brick);
        text = mc.gameRenderer.render().text();
        // Set back to air before asserting, so a failing check leaves no stone behind for the
        // next-block test, which expects (1, 64, 0) empty.
        TestWorld.set(mc.level, 1, 64, 0, Blocks.AIR);
        assertFalse(text.contains("wall"), text.toString());
        // The first five text pieces, in order, make up the wrong-block card.
        assertEquals(List.of("Wrong block", "Should be ", "Bricks", "Currently ", "Stone"), text.stream().limit(5).toList());
    }

    @Test
    void nextBlockHintShowsTheNextBlock() {
        Minecraft mc = Minecraft.getInstance();
        // Hotbar slot 0 holds the block the missing cell needs.
        mc.player.getInventory().setItem(0, new ItemStack(Blocks.BRICKS));
        mc.player.snapTo(1.5, 64, -2.5, 0, 30);
        // The planner is ticked by hand before rendering, so its target and hint exist in this
        // frame.
        NextBlockPlanner.tick(mc);
        GameRenderer.Frame frame = mc.gameRenderer.render();
        assertEquals(new BlockPos(1, 64, 0), NextBlockPlanner.target().pos());
        assertTrue(frame.text().contains(Blocks.BRICKS.getName().getString()), frame.toString());
        // Colours are compared without the alpha byte; two gizmos in that colour are expected.
        assertEquals(2, frame.gizmos().stream().filter(g -> (g.color() & 0xFFFFFF) == 0x33E6FF).count());
    }

    @Test
    void profilerHudShowsWhileTheProfilerIsOn() {
        Minecraft mc = Minecraft.getInstance();
        assertFalse(mc.gameRenderer.render().text().stream().anyMatch(t -> t.startsWith("Buildprint profiler ")));
        // ENABLED is a static flag, cleared again before the asserts so a failing check cannot
        // leave profiler text in other tests.
        Profiler.ENABLED = true;
        // One frame is rendered and thrown away with the profiler on; only the second frame is
        // checked.
        mc.gameRenderer.render();
        GameRenderer.Frame frame = mc.gameRenderer.render();
        Profiler.ENABLED = false;
        assertTrue(frame.text().stream().anyMatch(t -> t.startsWith("Buildprint profiler ")), frame.toString());
        assertTrue(frame.text().contains("render.ghost.submit"), frame.toString());
    }
}
