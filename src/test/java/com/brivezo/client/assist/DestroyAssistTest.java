/*
 * Checks the left-click side of the build assist. On a block the build wants gone, the click
 * breaks it at once, switching to the fastest tool in the hotbar. On a block the build wants kept,
 * the click falls through to the game's normal slow mining. The world holds stone where the build
 * wants stone, and planks in the next cell, where the build wants air.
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

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DestroyAssistTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.start(game);
    }

    @Test
    void leftClickBreaksExtraBlocksWithTheBestToolAndLeavesCorrectOnes() {
        var level = AssistWorld.join();
        // The build wants stone at (2, 64, 0) and nothing at (2, 64, 1); planks stand in both.
        TestWorld.set(level, 2, 64, 0, Blocks.STONE);
        TestWorld.set(level, 2, 64, 1, Blocks.OAK_PLANKS);
        LoadedSchematic build = AssistWorld.load(AssistWorld.build(1, 1, 2, "0 0 0 stone"), 2, 64, 0);
        // Planks in a cell the build leaves as air read as EXTRA, which is what makes the left
        // click break them.
        assertEquals(CellStatus.EXTRA, status(build, 0, 0, 1));
        Inventory inv = player().getInventory();
        give(0, Blocks.DIRT, 1);
        give(2, Items.IRON_SHOVEL, 1);
        // A shovel is in slot 2 and an axe in slot 5. Planks break fastest with the axe, so slot 5
        // is expected.
        give(5, Items.IRON_AXE, 1);

        lookAt(2.5, 64.5, 1.5);
        press(Keys.MOUSE_BUTTON_LEFT);
        assertTrue(at(2, 64, 1).isAir());
        assertEquals(5, inv.getSelectedSlot());
        // The single break costs the axe one point of damage.
        assertEquals(1, inv.getSelectedItem().getDamageValue());
        // After the break the cell reads UNKNOWN until the diff service compares it again.
        assertEquals(CellStatus.UNKNOWN, status(build, 0, 0, 1));
        release(Keys.MOUSE_BUTTON_LEFT);
        // A tick after the release lets the held-destroy handler see the button up before the next
        // press.
        AssistWorld.tick();

        // On a block the build wants, the click is the game's own: one slow hit with what is held.
        inv.setSelectedSlot(0);
        lookAt(2.5, 64.5, 0.5);
        press(Keys.MOUSE_BUTTON_LEFT);
        assertEquals(Blocks.STONE, at(2, 64, 0).getBlock());
        // The selected slot stays on the dirt, so no tool was switched in.
        assertEquals(0, inv.getSelectedSlot());
        assertTrue(Minecraft.getInstance().gameMode.isDestroying());
    }
}
