/*
 * Checks how a loaded schematic is compared with the world. A small build is saved, loaded over
 * hand-placed world blocks and scanned cell by cell by DiffService into a SchematicDiff held in
 * DiffCache, which is then turned into material counts. The test also checks that a single block
 * update rescans one cell and that saved diffs reload without a scan. A second test covers
 * DiffScanner's per-cell verdicts for rotation, mirror, air and special blocks. SurvivalRules is
 * global state that the verdict test switches off and back on, so leaving it off would change
 * verdicts for later tests.
 */
package com.brivezo.schematic.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivezo.TestWorld;
import com.brivezo.compat.SignCompat;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.survival.SurvivalRules;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.StairsShape;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiffTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.start(game);
    }

    /**
     * A 4×2×2 build whose cells line up with the world blocks placed in diffMaterialsAndSurvival:
     * cell x,y,z is compared with world x, 64+y, z, as the block update at 0,64,1 changing cell
     * 0,0,1 shows.
     */
    private static Schematic build() {
        Schematic s = new Schematic(4, 2, 2);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("stone"));
        s.blocks().set(1, 0, 0, BlockStateRef.parse("stone"));
        s.blocks().set(2, 0, 0, BlockStateRef.parse("oak_stairs[facing=east]"));
        s.blocks().set(3, 0, 0, BlockStateRef.parse("grass_block"));
        s.blocks().set(3, 1, 0, BlockStateRef.parse("stone"));
        s.blocks().set(0, 0, 1, BlockStateRef.parse("bricks"));
        s.blocks().set(2, 0, 1, BlockStateRef.parse("oak_fence[north=true]"));
        // A sign whose front_text block entity has "Hi" on its first line; the world sign says
        // "Ho", so that cell is a wrong state rather than correct.
        s.blocks().set(0, 1, 0, BlockStateRef.parse("oak_sign"));
        CompoundTag front = new CompoundTag();
        ListTag lines = new ListTag();
        for (String l : new String[] {"Hi", "", "", ""}) lines.add(StringTag.valueOf(l));
        front.put("messages", lines);
        CompoundTag sign = new CompoundTag();
        sign.putString("id", "minecraft:sign");
        sign.put("front_text", front);
        s.blockEntities().add(new BlockEntityData(0, 1, 0, sign));
        return s;
    }

    @Test
    void diffMaterialsAndSurvival() throws Exception {
        ClientLevel level = TestWorld.join("Diffs", null);
        PlacementPersistence.onClientTick();
        Minecraft mc = Minecraft.getInstance();
        TestWorld.set(level, 0, 64, 0, Blocks.STONE);
        TestWorld.set(level, 1, 64, 0, Blocks.DIRT);
        TestWorld.set(level, 2, 64, 0, Blocks.OAK_STAIRS);
        TestWorld.set(level, 3, 64, 0, Blocks.DIRT); // covered grass: dirt is accepted
        TestWorld.set(level, 3, 65, 0, Blocks.STONE);
        // Glass at 1,64,1 fills a cell that is air in the build, giving the one EXTRA; nothing is
        // placed at 0,64,1, so the bricks there are MISSING.
        TestWorld.set(level, 1, 64, 1, Blocks.GLASS);
        // The world fence is in its default state while the build asks for north=true, yet the
        // cell is still expected to be CORRECT.
        TestWorld.set(level, 2, 64, 1, Blocks.OAK_FENCE);
        TestWorld.set(level, 0, 65, 0, Blocks.OAK_SIGN);
        SignCompat.setText((SignBlockEntity) level.getBlockEntity(new BlockPos(0, 65, 0)),
                new SignText().setMessage(0, Component.literal("Ho")), true);

        Path file = SchematicLoader.saveAsLitematic(build(), SchematicLibrary.rootDir().resolve("yard")).orElseThrow();
        MaterialList fromFile = MaterialList.fromSchematic(SchematicFormatRegistry.read(file));
        // Read straight from the file nothing is placed, so all three stone cells, 0,0,0, 1,0,0
        // and 3,1,0, are both required and owed.
        assertEquals(3, fromFile.requiredFor("minecraft:stone"));
        assertEquals(3, fromFile.owedFor("minecraft:stone"));

        AtomicReference<LoadedSchematic> ref = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, ref::set);
        // Waits until the survival plan was built against the current rules version, so that
        // substitutions reflects those rules.
        TestWorld.tickUntil(() -> ref.get() != null
                && ref.get().survivalPlanVersion() == SurvivalRules.version());
        LoadedSchematic loaded = ref.get();
        // The single substitution is the grass cell at 3,0,0, which the dirt in the world
        // satisfies.
        assertEquals(1, loaded.survivalPlan().substitutions());
        // Scanning only moves forward inside DiffService.tick; the wait watches the glass cell,
        // because an empty air cell stays UNKNOWN even after it has been scanned.
        TestWorld.tickUntil(() -> {
            DiffService.tick(mc);
            return DiffCache.get(loaded).status(1, 0, 1) != CellStatus.UNKNOWN;
        });

        SchematicDiff diff = DiffCache.get(loaded);
        assertEquals(CellStatus.CORRECT, diff.status(0, 0, 0));
        assertEquals(CellStatus.WRONG_BLOCK, diff.status(1, 0, 0));
        assertEquals(CellStatus.WRONG_STATE, diff.status(2, 0, 0));
        assertEquals(CellStatus.CORRECT, diff.status(3, 0, 0));
        assertEquals(CellStatus.MISSING, diff.status(0, 0, 1));
        assertEquals(CellStatus.EXTRA, diff.status(1, 0, 1));
        assertEquals(CellStatus.CORRECT, diff.status(2, 0, 1));
        assertEquals(CellStatus.WRONG_STATE, diff.status(0, 1, 0)); // sign text differs
        // Required counts the eight non-air build cells; placed counts the four CORRECT ones at
        // 0,0,0, 3,0,0, 3,1,0 and 2,0,1; the two wrong states are the stairs and the sign.
        assertEquals(8, diff.requiredTotal());
        assertEquals(4, diff.placedTotal());
        assertEquals(1, diff.missingTotal());
        assertEquals(1, diff.wrongBlockTotal());
        assertEquals(2, diff.wrongStateTotal());
        assertEquals(1, diff.extraCount());
        MaterialList fromBuild = DiffCache.materials(loaded);
        assertEquals(3, fromBuild.requiredFor("minecraft:stone"));
        // Only the dirt at 1,0,0 still owes stone; the bricks are owed because their cell is
        // empty.
        assertEquals(1, fromBuild.owedFor("minecraft:stone"));
        assertEquals(1, fromBuild.owedFor("minecraft:bricks"));

        // A block update rescans just that cell.
        TestWorld.set(level, 0, 64, 1, Blocks.BRICKS);
        // Changing the world alone does not update the diff; onBlockChanged rescans that one cell
        // and fixes the totals on the same SchematicDiff object the test already holds.
        DiffService.onBlockChanged(level, new BlockPos(0, 64, 1));
        assertEquals(CellStatus.CORRECT, diff.status(0, 0, 1));
        assertEquals(0, diff.missingTotal());

        // Saved diffs come back without a rescan.
        DiffService.saveAll();
        // Clearing the cache makes get load the saved diff; placed is now 5 because the bricks
        // cell became CORRECT before the save.
        DiffCache.clear();
        SchematicDiff reloaded = DiffCache.get(loaded);
        assertEquals(CellStatus.CORRECT, reloaded.status(0, 0, 1));
        assertEquals(CellStatus.WRONG_BLOCK, reloaded.status(1, 0, 0));
        assertEquals(CellStatus.EXTRA, reloaded.status(1, 0, 1));
        assertEquals(5, reloaded.placedTotal());
    }

    private static CellStatus verdict(String source, BlockState world, Rotation rotation, Mirror mirror) {
        return DiffScanner.verdict(BlockStateRef.parse(source), world, rotation, mirror);
    }

    @Test
    void verdictRules() {
        BlockState stairs = Blocks.OAK_STAIRS.defaultBlockState();
        BlockState southStairs = stairs.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        // Rotation and mirror are applied to the expected state.
        assertEquals(CellStatus.CORRECT, verdict("oak_stairs[facing=east]", southStairs, Rotation.CLOCKWISE_90, Mirror.NONE));
        // Expected south turned a quarter turn clockwise becomes west, which the south-facing
        // stairs do not match; the line above passes because east turned the same way becomes
        // south.
        assertEquals(CellStatus.WRONG_STATE, verdict("oak_stairs[facing=south]", southStairs, Rotation.CLOCKWISE_90, Mirror.NONE));
        // LEFT_RIGHT turns north into south and inner_left into inner_right, which matches the
        // world stairs.
        assertEquals(CellStatus.CORRECT, verdict("oak_stairs[facing=north,shape=inner_left]",
                southStairs.setValue(BlockStateProperties.STAIRS_SHAPE,
                        StairsShape.INNER_RIGHT),
                Rotation.NONE, Mirror.LEFT_RIGHT));
        // Air cells, and what fills them.
        assertEquals(CellStatus.UNKNOWN, verdict("air", Blocks.AIR.defaultBlockState(), Rotation.NONE, Mirror.NONE));
        // Air against air has no verdict, while anything standing in an air cell, even water, is
        // EXTRA.
        assertEquals(CellStatus.EXTRA, verdict("air", Blocks.WATER.defaultBlockState(), Rotation.NONE, Mirror.NONE));
        // Fence gates tolerate in_wall and a half turn, not a quarter turn.
        BlockState gate = Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(BlockStateProperties.IN_WALL, true);
        // The default gate faces north: south is a half turn and passes, east is a quarter turn
        // and fails, and in_wall=true is not held against either.
        assertEquals(CellStatus.CORRECT, verdict("oak_fence_gate[facing=south]", gate, Rotation.NONE, Mirror.NONE));
        assertEquals(CellStatus.WRONG_STATE, verdict("oak_fence_gate[facing=east]", gate, Rotation.NONE, Mirror.NONE));
        // Paired chest halves may swap, a single chest may not pair.
        BlockState left = Blocks.CHEST.defaultBlockState().setValue(BlockStateProperties.CHEST_TYPE, ChestType.LEFT);
        // Swapped left and right halves pass, but a pairing half where a single chest is expected
        // does not.
        assertEquals(CellStatus.CORRECT, verdict("chest[type=right]", left, Rotation.NONE, Mirror.NONE));
        assertEquals(CellStatus.WRONG_STATE, verdict("chest[type=single]", left, Rotation.NONE, Mirror.NONE));
        // Survival sanity tolerates leaf distance; without it the state is wrong.
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.DISTANCE, 3);
        assertEquals(CellStatus.CORRECT, verdict("oak_leaves[distance=1]", leaves, Rotation.NONE, Mirror.NONE));
        // Turning survival rules off makes leaf distance count again; they are turned back on at
        // once because the setting is global.
        SurvivalRules.setEnabled(false);
        assertEquals(CellStatus.WRONG_STATE, verdict("oak_leaves[distance=1]", leaves, Rotation.NONE, Mirror.NONE));
        SurvivalRules.setEnabled(true);
        // With survival rules on, dirt still does not stand in for stone, so a plain block
        // mismatch is WRONG_BLOCK.
        assertEquals(CellStatus.WRONG_BLOCK, verdict("stone", Blocks.DIRT.defaultBlockState(), Rotation.NONE, Mirror.NONE));
    }
}
