/*
 * Drives the Buildprint menu's Local and Loaded tabs through ScreenDriver, clicking and typing as
 * a player would, in a game world that is started once for the whole class. Each test clears
 * SchematicManager first and writes its own Litematica files into the schematic library, because
 * the world, the library and the loaded builds are shared between tests. Clicks go either to
 * widgets found by label or to drawn text found by position, so the assertions depend on the
 * menu's labels and layout.
 */
package com.brivezo.client.gui;

import static com.brivezo.client.gui.ScreenDriver.click;
import static com.brivezo.client.gui.ScreenDriver.clickText;
import static com.brivezo.client.gui.ScreenDriver.find;
import static com.brivezo.client.gui.ScreenDriver.findAll;
import static com.brivezo.client.gui.ScreenDriver.frame;
import static com.brivezo.client.gui.ScreenDriver.key;
import static com.brivezo.client.gui.ScreenDriver.screen;
import static com.brivezo.client.gui.ScreenDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.client.render.RenderBackend262;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicHistory;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Buildprint menu, clicked through as a player would. */
class BuildprintScreenTest {
    /**
     * GLFW's code for Backspace, sent through ScreenDriver.key to delete typed characters one at a
     * time.
     */
    private static final int BACKSPACE = 259;

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() {
        TestWorld.start(gameDir);
        // Set up once before joining, ahead of the preview rendering that localTab waits for.
        new RenderBackend262().init();
        TestWorld.join("Home", null);
    }

    /**
     * Writes a row of stone blocks along x, of size blocks×1×1, as a Litematica file under the
     * library root and returns its path. For example, file("hut", 2) gives the 2×1×1 build with 2
     * blocks that localTab reads back in the details. A name with a slash, such as "Towers/tower",
     * puts the file in a subfolder, and orElseThrow fails the test if saving gives nothing.
     */
    private static Path file(String name, int blocks) {
        Schematic s = new Schematic(blocks, 1, 1);
        for (int x = 0; x < blocks; x++) s.blocks().set(x, 0, 0, BlockStateRef.parse("stone"));
        return SchematicLoader.saveAsLitematic(s, SchematicLibrary.rootDir().resolve(name)).orElseThrow();
    }

    /**
     * Clicks 2 pixels into the tab's title, then ticks once so the tab's contents exist before the
     * next find or frame.
     */
    private static void tab(String title) {
        clickText(title, 2, false);
        Minecraft.getInstance().tick();
    }

    @Test
    void localTab() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        SchematicManager.clear();
        Path hut = file("hut", 2);
        Path tower = file("Towers/tower", 3);
        mc.gui.setScreen(new BuildprintScreen(null));
        tab("Local");

        // Folders: the library's root lists the folder (with its count) and the file.
        String shown = frame();
        // The folder label and its file count are drawn one after the other, so "Towers" is
        // followed by "1" on the next line.
        assertTrue(shown.contains("Towers\n1"), shown);
        clickText("Towers", 2, false);
        assertTrue(frame().contains("tower"), frame());
        clickText("..", 2, false);

        // Search spans the library.
        click("Search schematics...");
        type("tow");
        assertTrue(frame().contains("tower") && !frame().contains("hut"), frame());
        // Erases the three letters of "tow", so the later steps see the whole library again.
        for (int i = 0; i < 3; i++) key(BACKSPACE);

        // The star makes a favourite; Starred lists the favourites.
        clickText("hut", -12, false);
        assertTrue(SchematicHistory.isFavorite(hut));
        click("Starred");
        assertTrue(frame().contains("hut") && !frame().contains("Towers"), frame());

        // A file's preview and details.
        clickText("hut", 2, false);
        // The details appear only after the file has been read, so the test ticks until the
        // "Blocks:" line is drawn.
        ScreenDriver.tickUntil(() -> frame().contains("Blocks:"));
        shown = frame();
        assertTrue(shown.contains("Format:\nLitematica") && shown.contains("Size:\n2×1×1") && shown.contains("Blocks:\n2"), shown);
        // Waits until the game renderer reports preview vertices, which shows that the selected
        // file's preview was drawn.
        TestWorld.tickUntil(() -> mc.gameRenderer.render().pictureVertices() > 0);

        // Materials of the file, and back.
        click("Materials");
        assertInstanceOf(MaterialListScreen.class, screen());
        click("Back");

        // Load: the build is placed and the menu shows it loaded; Recent lists the file.
        click("Load");
        // Loading completes over later ticks, so the test waits for the manager to hold exactly
        // one build.
        TestWorld.tickUntil(() -> SchematicManager.count() == 1);
        tab("Local");
        click("Recent");
        assertTrue(frame().contains("hut"), frame());

        // Delete needs a second press.
        click("Folders");
        clickText("Towers", 2, false);
        clickText("tower", 2, false);
        click("Delete");
        // The first press leaves the file in place and relabels the button "Sure?". Only the
        // second press deletes it.
        assertTrue(Files.exists(tower));
        click("Sure?");
        assertFalse(Files.exists(tower));
        assertEquals("Deleted tower.litematic", mc.player.chat.getLast().getString());

        // The file picker loads the file chosen in the platform's dialog.
        click("Local files");
        // A count of 2 means the file from the dialog was loaded next to hut.
        TestWorld.tickUntil(() -> SchematicManager.count() == 2);

        // Publish opens the publish screen once the preview has read the file.
        tab("Local");
        // Climbs out of Towers, where the delete left the list, back to the root where hut is
        // listed.
        clickText("..", 2, false);
        clickText("hut", 2, false);
        // The Publish button stays inactive until the preview has read the file, so clicking it
        // earlier would do nothing.
        ScreenDriver.tickUntil(() -> find("Publish to the Marketplace").active);
        click("Publish to the Marketplace");
        assertInstanceOf(PublishScreen.class, screen());
    }

    @Test
    void loadedTab() {
        Minecraft mc = Minecraft.getInstance();
        SchematicManager.clear();
        LoadedSchematic hut = load(file("hut", 2));
        load(file("shed", 1));
        mc.gui.setScreen(new BuildprintScreen(null));
        // The tab title counts both builds loaded above.
        assertTrue(frame().contains("Loaded (2)"), frame());

        click("Search loaded...");
        type("sh");
        assertTrue(frame().contains("shed") && !frame().contains("hut"), frame());
        // Two Backspaces erase "sh", so the full loaded list returns.
        key(BACKSPACE);
        key(BACKSPACE);

        // The eye hides and shows the build.
        clickText("hut", -12, false);
        assertFalse(hut.isVisible());
        clickText("hut", -12, false);
        assertTrue(hut.isVisible());

        // Opens hut's detail panel, where the name, position and display controls below are found.
        clickText("hut", 2, false);
        click("Name");
        // Three Backspaces clear "hut" before typing. The new name is checked only after the
        // Materials round trip, so it must still hold after leaving this screen.
        for (int i = 0; i < 3; i++) key(BACKSPACE);
        type("Cabin");
        // The first widget labelled "#" is the one whose value reaches originX, as the assertion
        // below shows. One Backspace removes a character before "10" is typed.
        AbstractWidget x = findAll("#").getFirst();
        click(x);
        key(BACKSPACE);
        type("10");
        assertEquals(10, hut.placement().originX);
        // Each click moves a setting one step: 0° becomes CW_90, Flip Off becomes flipped, Unbuilt
        // becomes MISTAKES, and Layers Off turns slicing on.
        click("Rotate: 0°");
        assertEquals(Placement.Rotation.CW_90, hut.placement().rotation);
        click("Flip: Off");
        assertTrue(hut.placement().flipped);
        click("Show: Unbuilt");
        assertEquals(ShowFilter.MISTAKES, hut.showFilter());
        click("Layers: Off");
        assertTrue(hut.sliceEnabled());
        // hut is 2×1×1, so it has a single layer, which gives "Layer 1 / 1" and "Showing 1 layer".
        assertEquals("Layer 1 / 1", find("Layer ").getMessage().getString());
        assertEquals("Showing 1 layer", find("Showing").getMessage().getString());

        click("Materials");
        assertInstanceOf(MaterialListScreen.class, screen());
        click("Back");
        assertEquals("Cabin", hut.displayName());

        click("Build together...");
        assertInstanceOf(SyncStartScreen.class, screen());
        click("Cancel");

        // Auto-place looks for the build in the world and says what it found.
        click("Auto");
        // Each round steps the auto-place service and then reads the frame, until a result line
        // starting "Auto-place: " is drawn.
        TestWorld.tickUntil(() -> {
            AutoAlignService.tick(mc);  // the client tick's part
            return frame().contains("Auto-place: ");
        });

        // Only shed is left, and the renamed hut no longer appears in the list.
        click("Remove");
        assertEquals(1, SchematicManager.count());
        assertFalse(frame().contains("Cabin"), frame());
    }

    /**
     * Loads a file into the world and waits for the callback to deliver the LoadedSchematic,
     * ticking the client until it has been set.
     */
    private static LoadedSchematic load(Path file) {
        AtomicReference<LoadedSchematic> loaded = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, loaded::set);
        TestWorld.tickUntil(() -> loaded.get() != null);
        return loaded.get();
    }
}
