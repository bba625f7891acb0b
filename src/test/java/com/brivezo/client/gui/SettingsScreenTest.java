/*
 * Drives the mod's settings screen through ScreenDriver inside a started TestWorld and checks two
 * paths. Edits made by clicks and typing reach config/buildprint/config.json only after Save
 * Changes. The screen opened from ModMenu drops unsaved edits on Cancel and returns to the screen
 * it was opened over. Both tests share one temporary game directory, so each starts the world
 * again before setting a screen.
 */
package com.brivezo.client.gui;

import static com.brivezo.client.gui.ScreenDriver.click;
import static com.brivezo.client.gui.ScreenDriver.clickAt;
import static com.brivezo.client.gui.ScreenDriver.find;
import static com.brivezo.client.gui.ScreenDriver.findAll;
import static com.brivezo.client.gui.ScreenDriver.screen;
import static com.brivezo.client.gui.ScreenDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brivezo.TestWorld;
import com.brivezo.config.ConfigManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.ModMenu;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsScreenTest {
    @TempDir
    static Path gameDir;

    @Test
    void optionsChangedOnTheScreenAreSavedToConfigJson() throws Exception {
        TestWorld.start(gameDir);
        Minecraft.getInstance().gui.setScreen(SettingsScreen.create(null));

        click("Build Assist:");                    // tick box, off -> on
        click("+");                                // air blocks list: a new entry "minecraft:"
        // getLast picks the entry the + click just appended after the existing default entry; the
        // typed text completes it to minecraft:glass, which is why the saved list ends with it
        // after minecraft:scaffolding.
        AbstractWidget entry = findAll("Air Blocks").getLast();
        click(entry);
        type("glass");
        click("Rendering");
        AbstractWidget opacity = find("Ghost Opacity:");
        // The click lands 30% across the slider's width and 5 pixels below its top; the check
        // below expects 30 to be saved from this point.
        clickAt(opacity.getX() + opacity.getWidth() * 0.3, opacity.getY() + 5);  // slider: 30
        click("Status Display:");                  // enum, tint -> off
        assertFalse(find("Status Opacity:").active, "nothing to be opaque with the status display off");
        click("Save Changes");

        JsonObject json = JsonParser.parseString(
                Files.readString(gameDir.resolve("config/buildprint/config.json"))).getAsJsonObject();
        assertEquals(true, json.get("buildAssist").getAsBoolean());
        assertEquals(30, json.get("ghostOpacity").getAsInt());
        assertEquals("OFF", json.get("statusDisplay").getAsString());
        // Compared as JSON text, so both the order and the quoting matter: the default entry
        // first, the appended one second.
        assertEquals("[\"minecraft:scaffolding\",\"minecraft:glass\"]", json.get("assistAirBlocks").toString());
    }

    @Test
    void modMenuOpensTheSameSettingsAndDoneGoesBack() throws Exception {
        TestWorld.start(gameDir);
        Screen modList = new Screen(Component.literal("Mods")) {};
        Minecraft.getInstance().gui.setScreen(modList);
        ModMenu.configure(modList);
        assertEquals("Buildprint Settings", screen().getTitle().getString());
        // Read before the edit so the final check can show that Cancel left the live config as it
        // was.
        boolean before = ConfigManager.get().buildAssist;
        click("Build Assist:");
        Minecraft.getInstance().tick();
        click("Cancel");                           // unsaved: Done reads Cancel and drops the edit
        // assertSame requires the exact Screen instance handed to ModMenu, not an equal or new
        // one.
        assertSame(modList, screen());
        assertEquals(before, ConfigManager.get().buildAssist);
    }
}
