/*
 * Exercises two capture paths on a TestWorld. The first saves a selection of real world blocks,
 * block entities and entities to a .litematic file and reads it back. The second runs an
 * auto-align job that searches for where a build actually stands and moves the placement there.
 * Both tests share one static game directory and join their own worlds, so their placements and
 * chat lines do not mix. Auto-align advances only when the test calls AutoAlignService.tick from
 * inside tickUntil.
 */
package com.brivezo.schematic.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.align.AutoAlignJob;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.persistence.PlacementStore;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportAndAlignTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.start(game);
    }

    @Test
    void exportSelection() throws Exception {
        ClientLevel level = TestWorld.join("Export", null);
        TestWorld.set(level, 10, 64, 10, Blocks.STONE);
        TestWorld.set(level, 11, 64, 10, Blocks.CHEST);
        // The chest's block entity gets a custom int so the read-back can show that block entity
        // data is copied into the file, not just its id.
        level.getBlockEntity(new BlockPos(11, 64, 10)).data.putInt("lock", 7);
        TestWorld.set(level, 10, 65, 11,
                Blocks.OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        Entity stand = new Entity("minecraft:armor_stand");
        stand.setPos(10.5, 65, 10.5);
        stand.setYRot(90f);
        level.addEntity(stand);
        level.addEntity(Minecraft.getInstance().player); // players are never exported

        SelectionSet set = new SelectionSet();
        // Corners are given max first; the region still spans 10..11, 64..65 and 10..11, a 2×2×2
        // box whose min corner becomes 0,0,0 in the file.
        set.add(new RegionSelection(new BlockPos(11, 65, 11), new BlockPos(10, 64, 10)));
        // The description " front " is expected back trimmed, the name is taken from the stem
        // "porch", and the .litematic extension is appended.
        Path out = SchematicLoader.saveSelection(set, game.resolve("exports/porch"), " front ").orElseThrow();
        assertTrue(out.toString().endsWith("porch.litematic"));

        Schematic s = SchematicFormatRegistry.read(out);
        assertEquals(List.of(2, 2, 2), List.of(s.width(), s.height(), s.length()));
        assertEquals("minecraft:stone", s.blocks().get(0, 0, 0).id());
        assertEquals(BlockStateRef.parse("oak_log[axis=x]"), s.blocks().get(0, 1, 1));
        CompoundTag chest = s.blockEntities().getFirst().nbt();
        assertEquals("minecraft:chest", chest.getString("id").orElseThrow());
        assertEquals(7, chest.getInt("lock").orElseThrow());
        // The chest at world x 11 is stored as x 1, relative to the min corner at x 10.
        assertEquals(1, s.blockEntities().getFirst().x());
        EntityData e = s.entities().getFirst();
        assertEquals(1, s.entities().size());
        assertEquals("minecraft:armor_stand", e.nbt().getString("id").orElseThrow());
        // The stand at world x 10.5 is stored as 0.5 relative to x 10 and keeps its yaw of 90.
        assertEquals(0.5, e.x());
        assertEquals(90f, e.yaw());
        assertEquals("porch", s.name);
        assertEquals("Builder", s.author);
        assertEquals("front", s.description);

        // A region reaching into unloaded chunks is still saved, after a warning.
        set.add(new RegionSelection(new BlockPos(60, 64, 0), new BlockPos(70, 64, 0)));
        assertTrue(SchematicLoader.saveSelection(set, game.resolve("exports/wide"), null).isPresent());
        // The warning counts the chunks the wider selection touches that are not loaded; here
        // exactly one is reported and the file is still written.
        String warning = Minecraft.getInstance().player.chat.get(1).getString();
        assertTrue(warning.startsWith("1 chunk(s) were not loaded"), warning);
    }

    @Test
    void autoAlignMovesPlacementOntoBuild() {
        ClientLevel level = TestWorld.join("Align", null);
        PlacementPersistence.onClientTick();
        Block[] palette = {Blocks.BRICKS, Blocks.OAK_PLANKS, Blocks.GLASS, Blocks.COBBLESTONE};
        Schematic s = new Schematic(8, 3, 8);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 8; z++) {
            // The index mixes all three coordinates plus an x*z term, so the pattern varies across
            // the 8×3×8 build; the world copy sits at offset 5,64,3 while the placement starts at
            // 0,64,0, and the job has to find that offset.
            Block b = palette[(x * 7 + z * 13 + y * 5 + x * z) % 4];
            s.blocks().set(x, y, z, BlockStateRef.parse(BuiltInRegistries.BLOCK.getKey(b).toString()));
            TestWorld.set(level, 5 + x, 64 + y, 3 + z, b);
        }
        // Added straight to the manager at origin 0,64,0, without loading a file.
        LoadedSchematic loaded = SchematicManager.add("Grid", s, new Placement(0, 64, 0), game.resolve("grid.litematic"));

        AutoAlignJob job = AutoAlignService.start(loaded);
        Minecraft mc = Minecraft.getInstance();
        // Each pass advances the job; the wait ends only when the job is finished and its single
        // result line has been posted.
        TestWorld.tickUntil(() -> {
            AutoAlignService.tick(mc);
            return job.phase().finished() && mc.player.chat.size() == 1;
        });
        assertEquals(AutoAlignJob.Phase.DONE, job.phase());
        Placement p = loaded.placement();
        assertEquals(List.of(5, 64, 3), List.of(p.originX, p.originY, p.originZ));
        assertEquals(Placement.Rotation.NONE, p.rotation);
        assertEquals("Auto-place Grid: build found, 100% match", mc.player.chat.getFirst().getString());
        // The moved origin was also saved to the store for the Align world.
        assertEquals(5, PlacementStore.load("sp:Align").getFirst().originX);
    }
}
