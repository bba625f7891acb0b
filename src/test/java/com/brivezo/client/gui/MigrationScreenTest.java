/*
 * Checks the Litematica import prompt reached from the settings' Schematics page, with one
 * placement written in Litematica's per-world config layout under a world folder named Castle.
 * Later closes the prompt without marking it shown, and Don't ask again marks it shown but imports
 * nothing. Import brings the one placement into the PlacementStore for Castle and reports it in
 * chat. Each choice returns to the same settings screen instance.
 */
package com.brivezo.client.gui;

import static com.brivezo.client.gui.ScreenDriver.click;
import static com.brivezo.client.gui.ScreenDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.persistence.PlacementStore;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationScreenTest {
    @TempDir
    static Path gameDir;

    @Test
    void litematicaPlacementsAreImportedFromTheSettings() throws Exception {
        TestWorld.start(gameDir);
        TestWorld.join("Home", null);
        // One placement, "Keep" at 5, 64, 9, for the world folder Castle.
        Path dir = Files.createDirectories(gameDir.resolve("config/litematica/Castle"));
        Files.writeString(dir.resolve("data_dim_minecraft_overworld.json"), """
                {"placements": [{"schematic": "keep.litematic", "name": "Keep", "pos": [5, 64, 9]}]}""");
        Minecraft.getInstance().gui.setScreen(SettingsScreen.create(null));
        Screen settings = screen();
        click("Schematics");

        // Labels are matched by their start, so the button's text may go on after the colon.
        click("Import from Litematica:");
        assertInstanceOf(MigrationScreen.class, screen());
        click("Later");
        assertSame(settings, screen());
        assertFalse(ConfigManager.get().migrationPromptShown);

        click("Import from Litematica:");
        click("Don't ask again");
        assertTrue(ConfigManager.get().migrationPromptShown);
        assertTrue(PlacementStore.load("Castle").isEmpty());

        click("Import from Litematica:");
        click("Import");
        assertSame(settings, screen());
        assertEquals(1, PlacementStore.load("Castle").size());
        assertEquals("Imported 1 placement(s) from Litematica",
                Minecraft.getInstance().player.chat.getLast().getString());
    }
}
