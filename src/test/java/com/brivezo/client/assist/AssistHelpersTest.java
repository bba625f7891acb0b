/*
 * Checks what the build assist does around a placement: writing a sign's text, setting a crafter's
 * locked slots and filling it from the inventory, waterlogging with a bucket, sending sign text to
 * a server, growing grass with bone meal, lighting a portal, and converting blocks with a shovel,
 * axe or hoe. Each test joins a fresh stone-floored world through AssistWorld, loads a small build
 * beside the player and fills hotbar slots. It then clicks on a ghost and checks both the world
 * and the build's cell status.
 */
package com.brivezo.client.assist;

import static com.brivezo.client.assist.AssistWorld.at;
import static com.brivezo.client.assist.AssistWorld.give;
import static com.brivezo.client.assist.AssistWorld.lookAt;
import static com.brivezo.client.assist.AssistWorld.player;
import static com.brivezo.client.assist.AssistWorld.press;
import static com.brivezo.client.assist.AssistWorld.release;
import static com.brivezo.client.assist.AssistWorld.status;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brivezo.TestWorld;
import com.brivezo.compat.Keys;
import com.brivezo.compat.SignCompat;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.CrafterContents;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssistHelpersTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.start(game);
        // Set once before any test. It is shared config state, so it stays on for every test in
        // the class.
        ConfigManager.get().buildAssist = true;
    }

    @BeforeEach
    void join() {
        // A fresh join per test clears loaded builds and lays the stone floor again, so builds
        // from one test cannot reach another.
        AssistWorld.join();
    }

    /** A right click on what the crosshair shows at (x, y, z), then the ticks the assist waits between clicks. */
    private static void click(double x, double y, double z) {
        lookAt(x, y, z);
        press(Keys.MOUSE_BUTTON_RIGHT);
        release(Keys.MOUSE_BUTTON_RIGHT);
        // Four ticks after the release let the assist run its per-tick work and pass its wait
        // between clicks, so a following click is not held back.
        for (int i = 0; i < 4; i++) AssistWorld.tick();
    }

    /** A sign reading "Hello" at (0, 0, 1) and a crafter with slots 1 and 4 locked and 3 stone in slot 0 at (0, 0, 0). */
    private static Schematic signAndCrafter() {
        // The sign is at z 1 and the crafter at z 0. With the origin (2, 64, -1) used below, the
        // sign lands at (2, 64, 0) and the crafter at (2, 64, -1).
        Schematic s = AssistWorld.build(1, 1, 2, "0 0 1 oak_sign", "0 0 0 crafter");
        CompoundTag front = new CompoundTag();
        ListTag lines = new ListTag();
        // Four lines, as a sign face has; only the first carries text.
        for (String l : new String[] {"Hello", "", "", ""}) lines.add(StringTag.valueOf(l));
        front.put("messages", lines);
        CompoundTag sign = new CompoundTag();
        sign.putString("id", "minecraft:sign");
        sign.put("front_text", front);
        s.blockEntities().add(new BlockEntityData(0, 0, 1, sign));
        CompoundTag crafter = new CompoundTag();
        crafter.putString("id", "minecraft:crafter");
        // Given out of order as {4, 1}. The test later expects {1, 4} from the placed block, so
        // the order given here is not kept.
        crafter.putIntArray("disabled_slots", new int[] {4, 1});
        CompoundTag stone = new CompoundTag();
        stone.putByte("Slot", (byte) 0);
        stone.putString("id", "minecraft:stone");
        stone.putInt("count", 3);
        ListTag items = new ListTag();
        items.add(stone);
        crafter.put("Items", items);
        s.blockEntities().add(new BlockEntityData(0, 0, 0, crafter));
        return s;
    }

    @Test
    void signGetsItsTextAndCrafterItsLockedSlotsAndItems() {
        // Turned on so the stone is moved into the crafter, which the checks at the end depend on.
        ConfigManager.get().assistFillCrafters = true;
        LoadedSchematic build = AssistWorld.load(signAndCrafter(), 2, 64, -1);
        give(0, Blocks.OAK_SIGN, 1);
        give(1, Blocks.CRAFTER, 1);
        give(2, Blocks.STONE, 5);

        // From the player at (0.5, 64, 0.5), this aims at the sign's cell at (2, 64, 0).
        click(2.5, 64.5, 0.5);
        Minecraft mc = Minecraft.getInstance();
        SignBlockEntity placed = (SignBlockEntity) mc.level.getBlockEntity(new BlockPos(2, 64, 0));
        assertEquals("Hello", SignCompat.line(SignCompat.getText(placed, true), 0));
        // No sign editing screen is left open, because the text came from the assist rather than
        // from typing.
        assertNull(mc.gui.screen());
        assertEquals(CellStatus.CORRECT, status(build, 0, 0, 1));

        click(2.5, 64.5, -0.5);
        assertEquals(Blocks.CRAFTER, at(2, 64, -1).getBlock());
        assertArrayEquals(new int[] {1, 4},
                mc.level.getBlockEntity(new BlockPos(2, 64, -1)).data.getIntArray("disabled_slots").orElseThrow());
        List<CrafterContents.Entry> filled = CrafterContents.read(mc.level.getBlockEntity(new BlockPos(2, 64, -1))
                .saveWithFullMetadata(mc.level.registryAccess()), mc.level.registryAccess());
        // Only the first entry is checked: slot 0 holding 3 stone, matching the schematic's stack.
        assertEquals(List.of(0, Blocks.STONE.asItem(), 3), List.of(filled.getFirst().slot(),
                filled.getFirst().stack().getItem(), filled.getFirst().stack().getCount()));
        // The player had 5 stone and 3 went into the crafter, leaving 2 in slot 2.
        assertEquals(2, player().getInventory().getItem(2).getCount());
        assertNull(mc.gui.screen());
        // The container menu is the player's own inventory again, so the crafter's menu was closed
        // after filling.
        assertSame(player().inventoryMenu, player().containerMenu);
    }

    @Test
    void waterloggedStairsAreFilledWithTheWaterBucket() {
        ConfigManager.get().assistUseWaterBucket = true;
        LoadedSchematic build = AssistWorld.load(AssistWorld.build(1, 1, 1,
                "0 0 0 oak_stairs[facing=east,waterlogged=true]"), 2, 64, 0);
        give(0, Blocks.OAK_STAIRS, 1);
        give(1, Items.WATER_BUCKET, 1);
        click(2.5, 64.5, 0.5);
        assertEquals(true, at(2, 64, 0).getValue(BlockStateProperties.WATERLOGGED));
        // The water bucket in slot 1 is emptied into the stairs, leaving a plain bucket.
        assertSame(Items.BUCKET, player().getInventory().getItem(1).getItem());
        assertEquals(CellStatus.CORRECT, status(build, 0, 0, 0));
    }

    @Test
    void onAServerTheSignTextIsSent() {
        // Joining with a server address makes the client send its actions as packets, which are
        // read back from the connection's sent list.
        AssistWorld.join("play.example.net");
        AssistWorld.load(signAndCrafter(), 2, 64, -1);
        give(0, Blocks.OAK_SIGN, 1);
        click(2.5, 64.5, 0.5);
        ServerboundSignUpdatePacket sent = (ServerboundSignUpdatePacket) player().connection.sent.stream()
                .filter(p -> p instanceof ServerboundSignUpdatePacket).findFirst().orElseThrow();
        assertEquals(List.of(new BlockPos(2, 64, 0), true, "Hello"), List.of(sent.pos(), sent.isFrontText(), sent.lines()[0]));
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void boneMealPortalAndToolConversions() {
        var level = Minecraft.getInstance().level;
        // A portal frame north of the player, a grass tuft's ghost east, and blocks a tool turns into the build's.
        for (int y = 63; y <= 67; y++) for (int x = 1; x <= 4; x++) {
            if (y == 63 || y == 67 || x == 1 || x == 4) TestWorld.set(level, x, y, -2, Blocks.OBSIDIAN);
        }
        TestWorld.set(level, 2, 64, 5, Blocks.GRASS_BLOCK);
        TestWorld.set(level, 2, 64, 6, Blocks.OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
        TestWorld.set(level, 2, 64, 7, Blocks.DIRT);
        // The origin (2, 64, -2) lays the 2 by 3 portal build exactly into the obsidian opening.
        LoadedSchematic portal = AssistWorld.load(AssistWorld.build(2, 3, 1, "0 0 0 nether_portal", "1 0 0 nether_portal",
                "0 1 0 nether_portal", "1 1 0 nether_portal", "0 2 0 nether_portal", "1 2 0 nether_portal"), 2, 64, -2);
        // A tall grass build at (2, 64, 0). The player holds short grass in slot 0, so the tall
        // form needs bone meal.
        AssistWorld.load(AssistWorld.build(1, 2, 1, "0 0 0 tall_grass[half=lower]", "0 1 0 tall_grass[half=upper]"), 2, 64, 0);
        // Along z 5 to 7: a path over the grass block, a stripped log over the log, and farmland
        // over the dirt.
        LoadedSchematic tools = AssistWorld.load(AssistWorld.build(1, 1, 3, "0 0 0 dirt_path",
                "0 0 1 stripped_oak_log[axis=y]", "0 0 2 farmland"), 2, 64, 5);
        give(0, Blocks.SHORT_GRASS, 1);
        give(1, Items.BONE_MEAL, 4);
        give(2, Items.FLINT_AND_STEEL, 1);
        give(3, Items.IRON_SHOVEL, 1);
        give(4, Items.IRON_AXE, 1);
        give(5, Items.IRON_HOE, 1);

        // The tuft is placed short, then grown with bone meal.
        click(2.5, 64.5, 0.5);
        assertEquals(DoubleBlockHalf.LOWER, at(2, 64, 0).getValue(BlockStateProperties.DOUBLE_BLOCK_HALF));
        assertEquals(DoubleBlockHalf.UPPER, at(2, 65, 0).getValue(BlockStateProperties.DOUBLE_BLOCK_HALF));
        // One bone meal was used: 4 became 3.
        assertEquals(3, player().getInventory().getItem(1).getCount());

        // The portal is lit from its obsidian floor.
        player().setPos(3.5, 64, 0.5);
        // Aims at the middle of the portal cell at (3, 64, -2).
        click(3.5, 64.5, -1.5);
        for (int x = 2; x <= 3; x++) for (int y = 64; y <= 66; y++) assertEquals(Blocks.NETHER_PORTAL, at(x, y, -2).getBlock());
        // Build cell (1, 2, 0) maps to the world at (3, 66, -2), the top of the opening.
        assertEquals(CellStatus.CORRECT, status(portal, 1, 2, 0));

        // Grass becomes a path, the log is stripped, dirt is tilled.
        player().setPos(0.5, 64, 6.5);
        // The shovel, axe and hoe are in slots 3 to 5, and each click must use the tool its
        // conversion needs.
        for (int z = 5; z <= 7; z++) click(2.5, 64.5, z + 0.5);
        assertEquals(Blocks.DIRT_PATH, at(2, 64, 5).getBlock());
        assertEquals(Blocks.STRIPPED_OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y), at(2, 64, 6));
        assertEquals(Blocks.FARMLAND, at(2, 64, 7).getBlock());
        // Build cell (0, 0, 2) is the farmland at (2, 64, 7).
        assertEquals(CellStatus.CORRECT, status(tools, 0, 0, 2));
    }
}
