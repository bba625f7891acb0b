/*
 * Checks in a joined test world that the printer places a loaded build's missing blocks at most
 * two a tick, full blocks first, then stairs, then the torch, and that a chest used while it runs
 * stays shut. The test ticks the world one step at a time. After each tick it scans the build's
 * box and records the tick on which each position first stopped being air. The world is started
 * once for the class, in a JUnit temporary directory, before the test joins it.
 */
package com.brivezo.client.assist;

import static com.brivezo.client.assist.AssistWorld.at;
import static com.brivezo.client.assist.AssistWorld.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.config.ConfigManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrinterTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.start(game);
    }

    @Test
    void printsMissingBlocksOverTicksInBuildOrderAndKeepsContainersShut() {
        AssistWorld.join();
        player().creative = true;
        // Three full blocks, two stairs and a torch on top, 2..3 blocks east of the player.
        AssistWorld.load(AssistWorld.build(2, 2, 3, "0 1 0 torch", "0 0 0 oak_stairs", "1 0 0 stone",
                "0 0 1 stone", "1 0 1 oak_stairs", "0 0 2 stone"), 2, 64, -1);
        // Six blocks at two a tick need at least three ticks. The loop asserts the cap on every
        // tick.
        ConfigManager.get().printerBlocksPerTick = 2;
        // The first toggle turns the printer on, as the overlay message confirms. The toggle near
        // the end turns it off again for the chest check.
        Printer.toggle();
        assertEquals("Printer on", player().overlayMessage.getString());

        // The tick each kind of block was printed on, in build order: full blocks, stairs, the torch.
        Map<String, List<Integer>> printed = new LinkedHashMap<>();
        // Keys use Block.toString's form, "Block{minecraft:id}", so the scan can look up a list
        // straight from the block it finds. Any other kind of block would find no list and throw.
        // The LinkedHashMap keeps build order in the failure message.
        for (String kind : List.of("stone", "oak_stairs", "torch")) printed.put("Block{minecraft:" + kind + "}", new ArrayList<>());
        // A position is added once, so each block counts only on the tick it first appears.
        Set<BlockPos> seen = new HashSet<>();
        // Stops once all six are seen, or after twelve ticks, which leaves slack over the
        // three-tick minimum. The count is then asserted to be six.
        for (int tick = 1; tick <= 12 && seen.size() < 6; tick++) {
            int before = seen.size();
            AssistWorld.tick();
            // The box x 2..3, y 64..65, z -1..1 is exactly the 2×2×3 build loaded at (2, 64, -1).
            for (int x = 2; x <= 3; x++) for (int y = 64; y <= 65; y++) for (int z = -1; z <= 1; z++) {
                if (!at(x, y, z).isAir() && seen.add(new BlockPos(x, y, z))) printed.get(at(x, y, z).getBlock().toString()).add(tick);
            }
            assertTrue(seen.size() - before <= 2, "at most two blocks a tick");
        }
        assertEquals(6, seen.size());
        List<Integer> stone = printed.get("Block{minecraft:stone}"), stairs = printed.get("Block{minecraft:oak_stairs}");
        // Compares only the edges of each group, so kinds may share a tick: stone finishing on
        // tick 2 and stairs starting on tick 2 passes.
        assertTrue(stone.getLast() <= stairs.getFirst() && stairs.getLast() <= printed.get("Block{minecraft:torch}").getFirst(), printed.toString());

        // A chest used while the printer runs does not open.
        Minecraft mc = Minecraft.getInstance();
        // The chest sits west of the player, outside the build.
        TestWorld.set(mc.level, -2, 64, 0, Blocks.CHEST);
        mc.gameMode.useItemOn(player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(-1.5, 65, 0.5), Direction.UP, new BlockPos(-2, 64, 0), false));
        // With the printer on, using the chest leaves no screen open and keeps the player's own
        // inventory menu, and the last packet sent is a container close.
        assertNull(mc.gui.screen());
        assertSame(player().inventoryMenu, player().containerMenu);
        assertTrue(player().connection.sent.getLast() instanceof ServerboundContainerClosePacket);
        // With the printer off, the same use now opens a container. This shows the blocking above
        // came from the printer.
        Printer.toggle();
        mc.gameMode.useItemOn(player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(-1.5, 65, 0.5), Direction.UP, new BlockPos(-2, 64, 0), false));
        assertFalse(player().containerMenu == player().inventoryMenu);
    }
}
