/*
 * Walks one build assist session end to end. It toggles the assist on, places stairs with a right
 * click, drag-places while the button stays down, and refuses a block where the build wants air.
 * It then picks a ghost's block with a middle click and places again after the player's tick count
 * drops to 0. The build is four cells along x from x 2 at z 0, plus an empty row at z 1. The
 * needed blocks start outside the hotbar, in slots 20 and 21, so the assist has to fetch them.
 */
package com.brivezo.client.assist;

import static com.brivezo.client.assist.AssistWorld.at;
import static com.brivezo.client.assist.AssistWorld.give;
import static com.brivezo.client.assist.AssistWorld.lookAt;
import static com.brivezo.client.assist.AssistWorld.player;
import static com.brivezo.client.assist.AssistWorld.press;
import static com.brivezo.client.assist.AssistWorld.release;
import static com.brivezo.client.assist.AssistWorld.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.compat.Keys;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.compare.CellStatus;

import java.nio.file.Path;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildAssistTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.start(game);
    }

    @Test
    void rightClickPlacesDragPlacesRefusesAndPicks() {
        AssistWorld.join();
        // A row at z 0 (stairs facing east, then stone) and an empty row at z 1, from x 2.
        LoadedSchematic build = AssistWorld.load(AssistWorld.build(4, 1, 2,
                "0 0 0 oak_stairs[facing=east]", "1 0 0 stone", "2 0 0 stone", "3 0 0 stone"), 2, 64, 0);
        Inventory inv = player().getInventory();
        give(0, Blocks.DIRT, 8);
        // Stairs and stone are in the main inventory, not the hotbar, while slot 0 holds dirt.
        give(20, Blocks.OAK_STAIRS, 3);
        give(21, Blocks.STONE, 8);

        BuildAssist.toggle();
        assertEquals("Build assist on", player().overlayMessage.getString());

        // Looking at the stairs' ghost from the west: they come out of the inventory, facing east.
        lookAt(2.5, 64.5, 0.5);
        // Kept to show that the placement leaves the player's own look unchanged.
        float yaw = player().getYRot();
        press(Keys.MOUSE_BUTTON_RIGHT);
        assertEquals(Direction.EAST, at(2, 64, 0).getValue(BlockStateProperties.HORIZONTAL_FACING));
        assertEquals(Blocks.OAK_STAIRS.asItem(), inv.getSelectedItem().getItem());
        // 3 stairs were given and one was placed, leaving 2 in the selected slot.
        assertEquals(2, inv.getSelectedItem().getCount());
        // Slot 20 now holds the dirt, so the stairs were swapped with the selected hotbar stack.
        assertEquals(Blocks.DIRT.asItem(), inv.getItem(20).getItem());
        assertEquals(yaw, player().getYRot());
        assertEquals(CellStatus.CORRECT, status(build, 0, 0, 0));

        // Held down, the button keeps placing what the crosshair moves onto.
        lookAt(3.5, 64.9, 0.5);
        for (int i = 0; i < 5; i++) AssistWorld.tick();
        assertEquals(Blocks.STONE, at(3, 64, 0).getBlock());
        release(Keys.MOUSE_BUTTON_RIGHT);
        // After the release the same drag no longer places, so (4, 64, 0) stays empty.
        lookAt(4.5, 64.99, 0.5);
        for (int i = 0; i < 5; i++) AssistWorld.tick();
        assertTrue(at(4, 64, 0).isAir());

        // A block held over a cell the build wants empty is not placed.
        lookAt(2.5, 63.99, 1.5);
        press(Keys.MOUSE_BUTTON_RIGHT);
        release(Keys.MOUSE_BUTTON_RIGHT);
        assertTrue(at(2, 64, 1).isAir());
        assertEquals("Build assist: the build wants this cell empty", player().overlayMessage.getString());

        // A middle click on a ghost picks its block from the hotbar.
        give(0, Blocks.DIRT, 1);
        give(4, Blocks.STONE, 1);
        lookAt(4.5, 64.99, 0.5);
        press(Keys.MOUSE_BUTTON_MIDDLE);
        assertEquals(4, inv.getSelectedSlot());

        // A respawned player counts its ticks from 0 again; the assist is not held back by the old count.
        player().tickCount = 0;
        press(Keys.MOUSE_BUTTON_RIGHT);
        release(Keys.MOUSE_BUTTON_RIGHT);
        assertEquals(Blocks.STONE, at(4, 64, 0).getBlock());
    }
}
