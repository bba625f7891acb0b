/*
 * Checks the material list for a file and then for the same build loaded into the world, with the
 * player carrying stone both loose and inside a chest. The file view counts everything as missing.
 * The loaded view takes placed blocks from DiffCache, so the test places the stone row in the
 * world and ticks DiffService until the cache has compared the build. Back must return to
 * whichever screen opened the list.
 */
package com.brivezo.client.gui;

import static com.brivezo.client.gui.ScreenDriver.click;
import static com.brivezo.client.gui.ScreenDriver.frame;
import static com.brivezo.client.gui.ScreenDriver.screen;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaterialListScreenTest {
    @TempDir
    static Path gameDir;

    /** Three stone, two bricks and a sign with red text (a red dye besides the blocks). */
    private static Path build() throws Exception {
        // Six cells: stone along the bottom row, with two bricks and the sign above it.
        Schematic s = new Schematic(3, 2, 1);
        for (int x = 0; x < 3; x++) s.blocks().set(x, 0, 0, BlockStateRef.parse("stone"));
        s.blocks().set(0, 1, 0, BlockStateRef.parse("bricks"));
        s.blocks().set(1, 1, 0, BlockStateRef.parse("bricks"));
        s.blocks().set(2, 1, 0, BlockStateRef.parse("oak_sign"));
        // Four front lines with text only on the first. The "red" colour is what adds a red dye to
        // the materials.
        ListTag lines = new ListTag();
        for (String l : new String[] {"Shop", "", "", ""}) lines.add(StringTag.valueOf(l));
        CompoundTag front = new CompoundTag();
        front.put("messages", lines);
        front.putString("color", "red");
        CompoundTag sign = new CompoundTag();
        sign.putString("id", "minecraft:sign");
        sign.put("front_text", front);
        // The sign's block entity sits at the sign's own cell, (2, 1, 0).
        s.blockEntities().add(new BlockEntityData(2, 1, 0, sign));
        return SchematicLoader.saveAsLitematic(s, SchematicLibrary.rootDir().resolve("shop")).orElseThrow();
    }

    @Test
    void neededMissingAndCarriedFromAFileAndFromALoadedBuild() throws Exception {
        TestWorld.start(gameDir);
        ClientLevel level = TestWorld.join("Home", null);
        Minecraft mc = Minecraft.getInstance();
        // Five stone loose and four packed in a chest carried along.
        ItemStack chest = new ItemStack(Blocks.CHEST);
        // A chest item whose container holds 4 stone. With the 5 loose stone this makes 9 carried.
        chest.set(DataComponents.CONTAINER, new ItemContainerContents(
                List.of(new ItemStackTemplate(Blocks.STONE.asItem().builtInRegistryHolder(), 4))));
        mc.player.getInventory().setItem(0, new ItemStack(Blocks.STONE, 5));
        mc.player.getInventory().setItem(1, chest);
        Path file = build();

        mc.gui.setScreen(MaterialListScreen.forFile(null, file, "shop"));
        TestWorld.tickUntil(() -> frame().contains("Stone"));
        String shown = frame();
        assertTrue(shown.contains("Materials: shop"), shown);
        // 3 stone, 2 bricks and 1 sign give 6 blocks, and a file counts all of them as still to
        // place.
        assertTrue(shown.contains("6 of 6 blocks still to place"), shown);
        assertFalse(shown.contains("still comparing"), "a file is not compared with the world");
        assertTrue(shown.contains("Stone\n3 needed · 3 missing · 9 carried"), shown);
        assertTrue(shown.contains("Bricks\n2 needed · 2 missing · 0 carried"), shown);
        assertTrue(shown.contains("Red Dye\n1 needed · 1 missing · 0 carried"), shown);

        AtomicReference<LoadedSchematic> ref = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, ref::set);
        TestWorld.tickUntil(() -> ref.get() != null);
        LoadedSchematic loaded = ref.get();
        // The three stones the build's bottom row needs. Once they are compared, the list counts
        // them as placed.
        for (int x = 0; x < 3; x++) TestWorld.set(level, x, 64, 0, Blocks.STONE);
        TestWorld.tickUntil(() -> {
            DiffService.tick(mc);
            // DiffService is stepped by hand until cell (2, 0, 0), the last stone, has a known
            // status.
            return DiffCache.get(loaded).status(2, 0, 0) != CellStatus.UNKNOWN;
        });
        // A throwaway parent screen, so that Back can be checked to return to exactly this
        // instance.
        Screen menu = new Screen(net.minecraft.network.chat.Component.literal("Menu")) {};
        mc.gui.setScreen(MaterialListScreen.forLoaded(menu, loaded));
        shown = frame();
        // 6 blocks minus the 3 placed stones leaves 3 still to place.
        assertTrue(shown.contains("3 of 6 blocks still to place"), shown);
        assertTrue(shown.contains("Bricks\n2 needed · 2 missing · 0 carried"), shown);
        // The default filter hides rows with nothing missing.
        assertFalse(shown.contains("Stone"), "all stone is placed: nothing missing");
        click("Show: Missing");
        // The other filter shows every row, and stone reads 0 missing.
        assertTrue(frame().contains("Stone\n3 needed · 0 missing · 9 carried"), frame());
        click("Back");
        assertSame(menu, screen());
    }
}
