/*
 * Drives each of the mod's keys through the real keyboard handler and checks its effect after the
 * next tick. The checks cover the main screen, the assist toggle, the printer and show-filter keys
 * once they are bound, the slice level and the editor mode. All tests share one started client in
 * one joined world, so state carries over from step to step.
 */
package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.client.assist.BuildAssist;
import com.brivezo.client.assist.Printer;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.gui.BuildprintScreen;
import com.brivezo.compat.Keys;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's keys, pressed on the keyboard and seen at the next client tick. */
class KeyBindingsTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.startClient(game);
        TestWorld.join("Keys", null);
        Minecraft.getInstance().tick();
        press(Keys.KEY_ESCAPE); // the first start's onboarding
    }

    private static void press(int key) {
        // The key is fully down and up before the tick runs, so the tick has to pick up a press
        // that has already ended.
        type(key);
        Minecraft.getInstance().tick();
    }

    /** The key goes down and up, between two ticks. */
    private static void type(int key) {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().handle();
        // Down then up through the same handler, with no tick in between.
        mc.keyboardHandler.keyPress(window, Keys.PRESS, new KeyEvent(key, 0, 0));
        mc.keyboardHandler.keyPress(window, Keys.RELEASE, new KeyEvent(key, 0, 0));
    }

    @Test
    void eachKeyDoesItsJob() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // M opens the main screen and Escape closes it again.
        press(Keys.KEY_M);
        assertInstanceOf(BuildprintScreen.class, mc.gui.screen());
        press(Keys.KEY_ESCAPE);
        assertNull(mc.gui.screen());

        // The test compares against the starting value rather than a fixed one, so it passes
        // whether the assist begins on or off.
        boolean assist = BuildAssist.enabled();
        press(Keys.KEY_N);
        assertEquals(!assist, BuildAssist.enabled());
        // Quick presses within one tick all count.
        type(Keys.KEY_N);
        // Two presses land before this tick: one more toggle from type and one from press. The two
        // cancel, so the state stays !assist, which shows that the first press was not lost.
        press(Keys.KEY_N);
        assertEquals(!assist, BuildAssist.enabled());

        Schematic tower = new Schematic(1, 4, 1);
        for (int y = 0; y < 4; y++) tower.blocks().set(0, y, 0, BlockStateRef.parse("stone"));
        Path file = SchematicLoader.saveAsLitematic(tower, SchematicLibrary.rootDir().resolve("tower")).orElseThrow();
        AtomicReference<LoadedSchematic> ref = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, ref::set);
        TestWorld.tickUntil(() -> ref.get() != null);
        LoadedSchematic tower1 = ref.get();

        // Unbound at first: the printer and show-filter keys work once the player binds them.
        assertTrue(BuildprintClient.printerKey().isUnbound());
        boolean printer = Printer.enabled();
        BuildprintClient.printerKey().setKey('P');
        press('P');
        assertEquals(!printer, Printer.enabled());
        ShowFilter filter = tower1.showFilter();
        BuildprintClient.showFilterKey().setKey('V');
        press('V');
        assertNotEquals(filter, tower1.showFilter());

        // The first period press turns slicing on, and the level read after it is the base for the
        // next two steps.
        press(Keys.KEY_PERIOD);
        assertTrue(tower1.sliceEnabled());
        // Period raises the level by one and comma lowers it by one, returning it to the base.
        int level = tower1.sliceLevel();
        press(Keys.KEY_PERIOD);
        assertEquals(level + 1, tower1.sliceLevel());
        press(Keys.KEY_COMMA);
        assertEquals(level, tower1.sliceLevel());

        // B toggles editor mode, so two presses leave it off again.
        press(Keys.KEY_B);
        assertTrue(EditorMode.isActive());
        press(Keys.KEY_B);
        assertFalse(EditorMode.isActive());
    }
}
