/*
 * Walks the five-page onboarding screen over a game screen: it toggles assist settings, imports
 * one Litematica placement and finishes, then reads the saved config.json to check what was
 * written. The file is read halfway through, before Finish, which shows that each toggle is saved
 * when it is clicked. Finishing returns to the screen that opened onboarding and stops
 * OnboardingManager from showing it again.
 */
package com.brivezo.client.gui;

import static com.brivezo.client.gui.ScreenDriver.click;
import static com.brivezo.client.gui.ScreenDriver.frame;
import static com.brivezo.client.gui.ScreenDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.client.onboarding.OnboardingManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnboardingScreenTest {
    @TempDir
    static Path gameDir;

    @Test
    void pagesToggleTheirSettingsImportAndFinish() throws Exception {
        TestWorld.start(gameDir);
        TestWorld.join("Home", null);
        Path dir = Files.createDirectories(gameDir.resolve("config/litematica/Castle"));
        Files.writeString(dir.resolve("data_dim_minecraft_overworld.json"), """
                {"placements": [{"schematic": "keep.litematic", "name": "Keep", "pos": [5, 64, 9]}]}""");
        assertTrue(OnboardingManager.shouldShow());
        // Opened first so that it is the screen under onboarding, which Finish must return to.
        Screen game = new Screen(Component.literal("Game")) {};
        Minecraft.getInstance().gui.setScreen(game);
        Minecraft.getInstance().gui.setScreen(new OnboardingScreen(game));
        assertTrue(frame().contains("Step 1 of 5"), frame());

        click("Next");
        // Easy place goes from Off to On and easy break from On to Off. Going Back and Next again
        // shows that the choice is kept.
        click("Easy place: Off");
        click("Easy break: On");
        click("Back");
        click("Next");
        assertTrue(frame().contains("Easy place: On"), frame());
        click("Next");
        click("Angel placement: Off");
        JsonObject saved = JsonParser.parseString(
                Files.readString(gameDir.resolve("config/buildprint/config.json"))).getAsJsonObject();
        // The assertions pair the toggles with these keys: easy place On, easy break Off, angel
        // placement On.
        assertTrue(saved.get("buildAssist").getAsBoolean());
        assertFalse(saved.get("destroyAssist").getAsBoolean());
        assertTrue(saved.get("assistAngelPlacement").getAsBoolean());

        // Two pages on is the import page.
        click("Next");
        click("Next");
        click("Import");
        assertTrue(frame().contains("Imported 1 placement(s)."), frame());
        click("Finish");
        assertSame(game, screen());
        assertFalse(OnboardingManager.shouldShow());
        saved = JsonParser.parseString(
                Files.readString(gameDir.resolve("config/buildprint/config.json"))).getAsJsonObject();
        assertEquals(true, saved.get("onboardingComplete").getAsBoolean());
        // Importing here also marks the settings' import prompt as shown.
        assertEquals(true, saved.get("migrationPromptShown").getAsBoolean());
    }
}
