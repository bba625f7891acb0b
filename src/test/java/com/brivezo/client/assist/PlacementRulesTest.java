/*
 * Tests the rules behind assisted placement in isolation. These are the placement solver's choice
 * of face, hit point and rotation; the build-order tier of a block state; and the targeter that
 * decides which ghost or block the crosshair refers to. Each test joins a fresh floored world.
 * solverChoices switches config options for single checks and sets them back after each one.
 */
package com.brivezo.client.assist;

import static com.brivezo.client.assist.AssistWorld.lookAt;
import static com.brivezo.client.assist.AssistWorld.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlacementRulesTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.start(game);
    }

    private static PlacementSolver.Solution solve(BlockPos at, BlockState desired) {
        // Solves with the desired block's own item and false as the last argument. A null result
        // means no way to place that state was found.
        return PlacementSolver.solve(Minecraft.getInstance(), at, desired, new ItemStack(desired.getBlock()), false);
    }

    @Test
    void solverChoices() {
        var level = AssistWorld.join();
        // From (0.5, 64, 0.5) this look points toward the target cell at (2, 64, 0).
        player().setYRot(-90); // looking east
        BlockPos at = new BlockPos(2, 64, 0);
        BlockState stairs = Blocks.OAK_STAIRS.defaultBlockState();

        // The real look is kept when it already gives the state; otherwise the look turns.
        PlacementSolver.Solution real = solve(at, stairs.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        // No rotation is needed, and the click lands on the top face of the floor below.
        assertFalse(real.needRotate());
        assertEquals(Direction.UP, real.hit().getDirection());
        PlacementSolver.Solution turned = solve(at, stairs.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        assertTrue(turned.needRotate());
        // Yaw 90 faces west, the look the east-facing state needs.
        assertEquals(90F, turned.yaw());

        // An upper half needs the upper part of a side, so the wall north of the cell is clicked.
        TestWorld.set(level, 2, 64, -1, Blocks.STONE);
        PlacementSolver.Solution top = solve(at, stairs.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                .setValue(BlockStateProperties.HALF, Half.TOP));
        assertEquals(new BlockPos(2, 64, -1), top.hit().getBlockPos());
        // The hit is above y 64.5, in the upper half of that side.
        assertTrue(top.hit().getLocation().y > 64.5);

        // A support that reacts to use is passed over for a plain one.
        TestWorld.set(level, 2, 63, 0, Blocks.CHEST);
        assertEquals(new BlockPos(2, 64, -1), solve(at, Blocks.STONE.defaultBlockState()).hit().getBlockPos());

        // A standing sign goes on a floor, a wall sign on the wall it faces from.
        TestWorld.set(level, 2, 63, 0, Blocks.STONE);
        assertEquals(Direction.UP, solve(at, Blocks.OAK_SIGN.defaultBlockState()).hit().getDirection());
        // A south-facing wall sign is clicked onto the south face of the stone north of the cell.
        assertEquals(Direction.SOUTH, solve(at, Blocks.OAK_WALL_SIGN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)).hit().getDirection());
        // Facing east would need support to the west at (1, 64, 0), which is air, so nothing is
        // found.
        assertNull(solve(at, Blocks.OAK_WALL_SIGN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)));

        // Without auto-rotate, a state the real look cannot give is refused.
        ConfigManager.get().assistAutoRotate = false;
        // The east-facing stairs need a turn, which auto-rotate being off forbids, so the result
        // is null.
        assertNull(solve(at, stairs.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)));
        ConfigManager.get().assistAutoRotate = true;

        // In mid-air there is nothing to click, unless angel placement clicks the cell itself.
        BlockPos air = new BlockPos(2, 70, 0);
        // At y 70 every neighbour of the cell is air, so there is no face to click.
        assertNull(solve(air, Blocks.STONE.defaultBlockState()));
        ConfigManager.get().assistAngelPlacement = true;
        // With angel placement the hit is on the target cell itself.
        assertEquals(air, solve(air, Blocks.STONE.defaultBlockState()).hit().getBlockPos());
        ConfigManager.get().assistAngelPlacement = false;
    }

    @Test
    void buildOrderTiers() {
        var level = AssistWorld.join();
        BlockPos at = BlockPos.ZERO;
        // Full blocks and double slabs rank as structure; single slabs, stairs and fences as
        // shell; wall torches, signs and grass as decoration.
        assertEquals(BuildOrder.STRUCTURE, BuildOrder.tier(Blocks.STONE.defaultBlockState(), level, at));
        assertEquals(BuildOrder.STRUCTURE, BuildOrder.tier(Blocks.OAK_SLAB.defaultBlockState()
                .setValue(BlockStateProperties.SLAB_TYPE, SlabType.DOUBLE), level, at));
        assertEquals(BuildOrder.SHELL, BuildOrder.tier(Blocks.OAK_SLAB.defaultBlockState(), level, at));
        assertEquals(BuildOrder.SHELL, BuildOrder.tier(Blocks.OAK_STAIRS.defaultBlockState(), level, at));
        assertEquals(BuildOrder.SHELL, BuildOrder.tier(Blocks.OAK_FENCE.defaultBlockState(), level, at));
        assertEquals(BuildOrder.DECORATION, BuildOrder.tier(Blocks.WALL_TORCH.defaultBlockState(), level, at));
        assertEquals(BuildOrder.DECORATION, BuildOrder.tier(Blocks.OAK_SIGN.defaultBlockState(), level, at));
        assertEquals(BuildOrder.DECORATION, BuildOrder.tier(Blocks.SHORT_GRASS.defaultBlockState(), level, at));
    }

    @Test
    void targeting() {
        var level = AssistWorld.join();
        Minecraft mc = Minecraft.getInstance();
        // A single slab where the build wants a double one, and dirt at (2, 64, 1).
        TestWorld.set(level, 2, 64, 0, Blocks.OAK_SLAB);
        TestWorld.set(level, 2, 64, 1, Blocks.DIRT);
        // Ghosts in the player's own head and on the way to the slab, which should be a double one; air behind.
        LoadedSchematic build = AssistWorld.load(AssistWorld.build(3, 2, 2, "0 1 0 stone", "1 1 0 stone",
                "2 0 0 oak_slab[type=double]"), 0, 64, 0);

        // A block that only needs its state fixed wins over ghosts on the way to it.
        lookAt(2.5, 64.5, 0.5);
        assertEquals(new BlockPos(2, 64, 0), PlaceTargeter.find(mc).pos());
        // Else the first ghost along the view that is not in the player's body.
        TestWorld.set(level, 2, 64, 0, Blocks.STONE);
        // With stone at (2, 64, 0) the cell no longer needs only a state fix. (0, 65, 0) is in the
        // player's body, so the ghost at (1, 65, 0) is chosen.
        assertEquals(new BlockPos(1, 65, 0), PlaceTargeter.find(mc).pos());
        // A slice hides the ghosts outside it.
        build.setSliceEnabled(true);
        // With the slice enabled none of these ghosts is offered, so find returns null.
        assertNull(PlaceTargeter.find(mc));
        build.setSliceEnabled(false);

        // A block is removable where one build wants it gone and none wants it kept.
        BlockPos dirt = new BlockPos(2, 64, 1);
        // The first build wants air at (2, 64, 1), and at this point no build wants the dirt.
        assertTrue(PlaceTargeter.isRemovable(mc, dirt));
        AssistWorld.load(AssistWorld.build(1, 1, 1, "0 0 0 dirt"), 2, 64, 1);
        // The second build wants dirt in that cell, so the dirt is no longer removable.
        assertFalse(PlaceTargeter.isRemovable(mc, dirt));

        // A cell with nothing to hold on to leads to the buildable cell of the build beneath it.
        AssistWorld.load(AssistWorld.build(1, 3, 1, "0 0 0 stone", "0 1 0 stone", "0 2 0 stone"), 5, 64, 0);
        PlaceTargeter.Target floating = PlaceTargeter.buildableAt(mc, new BlockPos(5, 66, 0));
        // Resolving leads down to the bottom cell at (5, 64, 0), which rests on the floor.
        assertEquals(new BlockPos(5, 64, 0), PlaceTargeter.resolveBuildable(mc, floating).pos());
        ConfigManager.get().assistBuildPrerequisites = false;
        // With prerequisites off the floating cell is not redirected, so there is nothing to
        // build.
        assertNull(PlaceTargeter.resolveBuildable(mc, floating));
    }
}
