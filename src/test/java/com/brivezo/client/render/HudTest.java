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
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD elements over stand-in frames, registered as the client's start registers them. */
class HudTest {
    @TempDir
    static Path game;
    static LoadedSchematic loaded;

    @BeforeAll
    static void load() throws Exception {
        TestWorld.start(game);
        ClientLevel level = TestWorld.join("Huds", null);
        new RenderBackend262().init();
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(Buildprint.MOD_ID, "next_block"),
                (ctx, delta) -> NextBlockHint.renderHud(ctx));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(Buildprint.MOD_ID, "profiler"),
                (ctx, delta) -> ProfilerHud.render(ctx));
        // A short wall: two bricks on the floor, the first already laid.
        Schematic s = new Schematic(2, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("bricks"));
        s.blocks().set(1, 0, 0, BlockStateRef.parse("bricks"));
        for (int x = -2; x <= 3; x++) for (int z = -2; z <= 3; z++) TestWorld.set(level, x, 63, z, Blocks.STONE);
        TestWorld.set(level, 0, 64, 0, Blocks.BRICKS);
        Path file = SchematicLoader.saveAsLitematic(s, SchematicLibrary.rootDir().resolve("wall")).orElseThrow();
        AtomicReference<LoadedSchematic> ref = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, ref::set);
        TestWorld.tickUntil(() -> ref.get() != null);
        loaded = ref.get();
        TestWorld.tickUntil(() -> {
            DiffService.tick(Minecraft.getInstance());
            return DiffCache.get(loaded).status(1, 0, 0) == CellStatus.MISSING;
        });
    }

    @Test
    void nextBlockHintShowsTheNextBlock() {
        Minecraft mc = Minecraft.getInstance();
        mc.player.getInventory().setItem(0, new ItemStack(Blocks.BRICKS));
        mc.player.snapTo(1.5, 64, -2.5, 0, 30);
        NextBlockPlanner.tick(mc);
        GameRenderer.Frame frame = mc.gameRenderer.render();
        assertEquals(new BlockPos(1, 64, 0), NextBlockPlanner.target().pos());
        assertTrue(frame.text().contains(Blocks.BRICKS.getName().getString()), frame.toString());
        assertEquals(2, frame.gizmos().stream().filter(g -> (g.color() & 0xFFFFFF) == 0x33E6FF).count());
    }

    @Test
    void profilerHudShowsWhileTheProfilerIsOn() {
        Minecraft mc = Minecraft.getInstance();
        assertFalse(mc.gameRenderer.render().text().stream().anyMatch(t -> t.startsWith("Buildprint profiler ")));
        Profiler.ENABLED = true;
        mc.gameRenderer.render();
        GameRenderer.Frame frame = mc.gameRenderer.render();
        Profiler.ENABLED = false;
        assertTrue(frame.text().stream().anyMatch(t -> t.startsWith("Buildprint profiler ")), frame.toString());
        assertTrue(frame.text().contains("render.ghost.submit"), frame.toString());
    }
}
