/*
 * Drives the editor end to end in one joined client world, through the client's own keyboard and
 * mouse handlers, scroll events and rendered frames. The tests cover toggling into a free camera,
 * choosing tools and targets, making and resizing regions, and moving, turning, flipping, placing
 * and auto-aligning a blueprint. They also cover saving selections to files. The world, editor
 * controller and render backend are set up once for the class. After each test the editor is left,
 * selections and schematics are cleared and the view reset, so no test depends on another's
 * leftovers. aim() ends with a rendered frame, and the tests read hover state only after one.
 */
package com.brivezo.client.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.client.gui.EditorSaveScreen;
import com.brivezo.client.gui.ScreenDriver;
import com.brivezo.client.render.RenderBackend262;
import com.brivezo.compat.Keys;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.align.AutoAlignJob;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.selection.RegionSelection;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor, driven as a player drives it: the editor key, tool keys, mouse and scroll. */
class EditorTest {
    @TempDir
    static Path game;
    static Minecraft mc;
    static ClientLevel level;

    @BeforeAll
    static void start() {
        TestWorld.start(game);
        // The controller's toggle key and handlers must exist before any tick or input reaches
        // them.
        EditorController.init(); // as the client entrypoint does
        new RenderBackend262().init();
        level = TestWorld.join("Editor", null);
        mc = Minecraft.getInstance();
        // The cursor is grabbed so mouse buttons and scrolls are handled as in-game input.
        mc.mouseHandler.setMouseGrabbed(true);
    }

    @AfterEach
    void leave() {
        // Toggling flips the mode, so it is only done while the editor is still on.
        if (EditorMode.isActive()) toggleEditor();
        EditorController.clearSelection();
        SchematicManager.clear();
        // Yaw 0 and pitch 0 look along +Z, which fly() and the positions used in the tests assume.
        mc.player.setYRot(0);
        mc.player.setXRot(0);
    }

    /** The editor key, pressed once, then the client tick that reads it. */
    private static void toggleEditor() {
        EditorController.toggleKey().setDown(true);
        EditorController.toggleKey().setDown(false);
        EditorController.tick(mc);
    }

    private static void key(int code) {
        // The key arrives through the window's keyPress path with scancode and modifiers at zero,
        // as a plain press would.
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), Keys.PRESS, new KeyEvent(code, 0, 0));
    }

    private static void mouse(int button, int action, int modifiers) {
        // Modifiers travel in MouseButtonInfo, which lets a test shift-click.
        mc.mouseHandler.onButton(mc.getWindow().handle(), new MouseButtonInfo(button, modifiers), action);
    }

    private static void click(int button) {
        mouse(button, Keys.PRESS, 0);
        mouse(button, Keys.RELEASE, 0);
    }

    /** One rendered frame: the camera follows the camera entity, then the editor draws its gizmos. */
    private static void frame() {
        mc.gameRenderer.render();
    }

    /** Turns the player's view (which the free camera shares) to look at {@code at}, then a frame. */
    private static void aim(Vec3 at) {
        Vec3 d = at.subtract(mc.getCameraEntity().getEyePosition());
        // Yaw is atan2(-dx, dz), so a target straight along +Z gives 0 and one along -X gives 90.
        // Pitch is negative when the target is above the eye.
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        mc.player.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        frame();
    }

    private static Vec3 cam() {
        return mc.gameRenderer.mainCamera().position();
    }

    /** Holds W (looking along +Z) for ten client ticks: how far the camera got from {@code z}. */
    private static double fly(double z) {
        mc.options.keyUp.setDown(true);
        // Only the editor controller is ticked, ten times with W held, so the distance reflects
        // its free-camera motion alone.
        for (int i = 0; i < 10; i++) EditorController.tick(mc);
        mc.options.keyUp.setDown(false);
        return mc.getCameraEntity().getZ() - z;
    }

    @Test
    void freeCameraFliesWithTheMovementKeysAndHandsTheViewBack() {
        toggleEditor();
        assertTrue(EditorMode.isActive());
        assertInstanceOf(FreeCamera262.class, mc.getCameraEntity());

        double flown = fly(0.5);
        // Ten ticks at base speed carry the camera between 4 and 5 blocks.
        assertTrue(flown > 4 && flown < 5, "flew " + flown);

        // Ctrl + scroll speeds the camera up; a plain scroll steps to the next tool.
        mc.getWindow().setKeyDown(Keys.KEY_LCONTROL, true);
        // Each ctrl+scroll multiplies the camera speed by 1.07, so ten give 1.07^10, about 1.97.
        // The tool stays on SELECT.
        for (int i = 0; i < 10; i++) mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, 1);
        mc.getWindow().setKeyDown(Keys.KEY_LCONTROL, false);
        assertEquals(Math.pow(1.07, 10), EditorMode.freecam().speedMultiplier(), 1e-9);
        assertSame(EditorTool.SELECT, EditorController.tool());
        // A plain scroll of -1 steps from SELECT to the next tool, RESIZE.
        mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, -1);
        assertSame(EditorTool.RESIZE, EditorController.tool());
        for (int i = 0; i < 40; i++) EditorController.tick(mc); // coast to a stop
        // After coasting, a second ten-tick flight covers the first distance times the multiplier,
        // so speed scales distance exactly.
        assertEquals(flown * Math.pow(1.07, 10), fly(mc.getCameraEntity().getZ()), 1e-6);

        toggleEditor();
        assertFalse(EditorMode.isActive());
        // Leaving the editor hands the view back to the player and drops the free camera.
        assertSame(mc.player, mc.getCameraEntity());
        assertNull(EditorMode.freecam());
    }

    @Test
    void toolKeysPickToolsAndTargetsWhileVanillaActionsAreBlocked() {
        // The Hut, at z 20, is nearer the player than the Barn, at z 30.
        LoadedSchematic hut = SchematicManager.add("Hut", new Schematic(2, 2, 2), new Placement(0, 64, 20));
        LoadedSchematic barn = SchematicManager.add("Barn", new Schematic(2, 2, 2), new Placement(0, 64, 30));
        toggleEditor();
        for (EditorTool t : EditorTool.values()) {
            // slotNumber counts from 1, so tool n is on key 1+n-1.
            key(Keys.KEY_1 + t.slotNumber() - 1);
            assertSame(t, EditorController.tool());
        }
        // Tool keys leave the hotbar alone; slot 0 is still selected.
        assertEquals(0, mc.player.getInventory().getSelectedSlot());
        key(Keys.KEY_1 + 7); // no eighth tool: left to vanilla, which selects that hotbar slot
        assertSame(EditorTool.AUTO_ALIGN, EditorController.tool());
        assertEquals(7, mc.player.getInventory().getSelectedSlot());

        // A placement tool steps through the blueprints (from the nearest), a region tool the regions.
        key(Keys.KEY_RBRACKET);
        // Stepping starts at the nearest, the Hut, so the first ] lands on the Barn and the next
        // one wraps back to the Hut.
        assertSame(barn, EditorController.targetBlueprint());
        key(Keys.KEY_RBRACKET);
        assertSame(hut, EditorController.targetBlueprint());
        key(Keys.KEY_LBRACKET);
        assertSame(barn, EditorController.targetBlueprint());
        assertEquals("Barn", mc.player.overlayMessage.getString());
        // Key 1 picks SELECT, a region tool. With two regions, ] then steps the active region to
        // index 0 and leaves the blueprint target as it was.
        key(Keys.KEY_1);
        EditorMode.selection().add(new RegionSelection(BlockPos.ZERO, BlockPos.ZERO));
        EditorMode.selection().add(new RegionSelection(BlockPos.ZERO, BlockPos.ZERO));
        key(Keys.KEY_RBRACKET);
        assertEquals(0, EditorMode.selection().activeIndex());
        assertSame(barn, EditorController.targetBlueprint());

        // H toggles the on-screen controls help on and then off.
        key(Keys.KEY_H);
        assertTrue(EditorController.showControls());
        key(Keys.KEY_H);
        assertFalse(EditorController.showControls());

        // Breaking, placing and picking are off while editing, and back after.
        BlockPos wall = new BlockPos(0, 65, 2), front = new BlockPos(0, 65, 1);
        // The player looks along +Z, so the stone at z 2 is the wall in view and z 1 is the air in
        // front of it. Slot 7, selected by key 8 earlier, holds the planks.
        TestWorld.set(level, 0, 65, 2, Blocks.STONE);
        mc.player.creative = true;
        mc.player.getInventory().setItem(7, new ItemStack(Blocks.OAK_PLANKS));
        frame();
        // Picking refreshes what the crosshair hits before the vanilla actions read it.
        mc.gameRenderer.pick(1F);
        // In the editor, startAttack reports false, and neither continueAttack nor startUseItem
        // changes a block.
        assertFalse(mc.startAttack());
        mc.continueAttack(true);
        mc.startUseItem();
        assertSame(Blocks.STONE, level.getBlockState(wall).getBlock());
        assertTrue(level.getBlockState(front).isAir());
        toggleEditor();
        // Out of the editor, using places planks against the wall, and attacking in creative
        // removes the stone.
        mc.startUseItem();
        assertSame(Blocks.OAK_PLANKS, level.getBlockState(front).getBlock());
        assertTrue(mc.startAttack());
        assertTrue(level.getBlockState(wall).isAir());
        // Removes the placed planks so later tests find air there.
        TestWorld.set(level, 0, 65, 1, Blocks.AIR);
    }

    @Test
    void selectMakesRegionsAndResizeDragsTheirHandles() {
        TestWorld.set(level, -2, 64, 6, Blocks.STONE);
        TestWorld.set(level, 2, 66, 8, Blocks.STONE);
        toggleEditor();
        // The aim point is just inside the stone at (-2, 64, 6), so the crosshair lands on that
        // block.
        aim(new Vec3(-1.5, 64.5, 6.2));
        click(Keys.MOUSE_BUTTON_LEFT);
        // The first click only records a pending corner. The second click completes the region,
        // whose min and max are sorted from the two corners.
        assertEquals(new BlockPos(-2, 64, 6), EditorController.pendingCorner());
        aim(new Vec3(2.5, 66.5, 8.2));
        click(Keys.MOUSE_BUTTON_LEFT);
        RegionSelection r = EditorMode.selection().active();
        assertEquals(List.of(new BlockPos(-2, 64, 6), new BlockPos(2, 66, 8)), List.of(r.min(), r.max()));
        // Shift on the first click adds a region instead of replacing the active one.
        mouse(Keys.MOUSE_BUTTON_LEFT, Keys.PRESS, Keys.MOD_SHIFT);
        mouse(Keys.MOUSE_BUTTON_LEFT, Keys.RELEASE, Keys.MOD_SHIFT);
        click(Keys.MOUSE_BUTTON_LEFT);
        assertEquals(2, EditorMode.selection().size());
        key(Keys.KEY_DELETE);
        assertEquals(List.of(r), EditorMode.selection().regions());

        key(Keys.KEY_1 + 1); // Resize
        // With no corner chosen (-1), the eighth handle is a corner. Clicking it selects corner 7.
        Handle corner = HandleSet.build(r, -1, cam()).get(7);
        aim(corner.anchor());
        assertEquals(corner, EditorController.hoveredHandle());
        click(Keys.MOUSE_BUTTON_LEFT);
        assertEquals(7, EditorController.selectedCorner());

        // Once corner 7 is selected, the set starts with an axis arm. The aim five handle sizes
        // along +X lands on it.
        Handle arm = HandleSet.build(r, 7, cam()).getFirst();
        aim(corner.anchor().add(arm.size() * 5, 0, 0));
        assertEquals(Handle.Kind.AXIS, EditorController.hoveredHandle().kind());
        mouse(Keys.MOUSE_BUTTON_LEFT, Keys.PRESS, 0);
        // The drag runs from press to release. The max x goes from 2 to 5 because of the drag
        // three blocks out; aiming six out after release changes nothing.
        aim(corner.anchor().add(3, 0, 0));
        mouse(Keys.MOUSE_BUTTON_LEFT, Keys.RELEASE, 0);
        aim(corner.anchor().add(6, 0, 0)); // released: no longer dragging
        assertEquals(List.of(new BlockPos(-2, 64, 6), new BlockPos(5, 66, 8)), List.of(r.min(), r.max()));
        // A right click clears the chosen corner back to -1.
        click(Keys.MOUSE_BUTTON_RIGHT);
        assertEquals(-1, EditorController.selectedCorner());
    }

    @Test
    void placementToolsMoveTurnPlaceFlipAndAlignABlueprint() {
        // The Tower is 3×3×3 with its origin at (-1, 60, 14).
        LoadedSchematic l = SchematicManager.add("Tower", new Schematic(3, 3, 3), new Placement(-1, 60, 14));
        toggleEditor();
        key(Keys.KEY_1 + 4); // Move: drag the +X arrow two blocks
        frame();
        Vec3 anchor = EditorController.gizmoAnchor(l);
        Handle arm = HandleSet.translate(anchor, cam()).getFirst();
        aim(anchor.add(arm.size() * 5, 0, 0));
        assertEquals(arm, EditorController.hoveredHandle());
        mouse(Keys.MOUSE_BUTTON_LEFT, Keys.PRESS, 0);
        // Dragging two blocks further along the arrow moves the origin x from -1 to 1. y and z
        // stay put.
        aim(anchor.add(arm.size() * 5 + 2, 0, 0));
        mouse(Keys.MOUSE_BUTTON_LEFT, Keys.RELEASE, 0);
        Placement p = l.placement();
        assertEquals(List.of(1, 60, 14), List.of(p.originX, p.originY, p.originZ));

        key(Keys.KEY_1 + 5); // Rotate: drag the ring a quarter turn
        anchor = EditorController.gizmoAnchor(l);
        frame();
        double radius = HandleSet.rotate(anchor, cam()).getFirst().ringRadius();
        // Grabbing the ring on its -Z side and dragging to its -X side sweeps a quarter turn,
        // applied before the button is released.
        aim(anchor.add(0, 0, -radius));
        assertEquals(Handle.Kind.RING, EditorController.hoveredHandle().kind());
        mouse(Keys.MOUSE_BUTTON_LEFT, Keys.PRESS, 0);
        aim(anchor.add(-radius, 0, 0));
        assertEquals(Placement.Rotation.CW_90, p.rotation);
        mouse(Keys.MOUSE_BUTTON_LEFT, Keys.RELEASE, 0);
        aim(anchor); // off the ring: a click turns another quarter, a right click flips
        // The left click off the ring turns CW_90 on to CW_180.
        click(Keys.MOUSE_BUTTON_LEFT);
        assertEquals(Placement.Rotation.CW_180, p.rotation);
        click(Keys.MOUSE_BUTTON_RIGHT);
        assertTrue(p.flipped);
        assertEquals("Flipped Tower", mc.player.overlayMessage.getString());

        TestWorld.set(level, -6, 64, 4, Blocks.STONE);
        // Key 4 picks Place, which moves the origin to the aimed block, the stone at (-6, 64, 4).
        key(Keys.KEY_1 + 3); // Place: at the block under the crosshair
        aim(new Vec3(-5.5, 64.5, 4.5));
        click(Keys.MOUSE_BUTTON_LEFT);
        assertEquals(List.of(-6, 64, 4), List.of(p.originX, p.originY, p.originZ));

        // Key 7 picks auto-align. A left click on the blueprint starts a job for its id, and a
        // right click cancels that job.
        key(Keys.KEY_1 + 6); // Auto-align the blueprint aimed at; a right click stops it
        aim(EditorController.gizmoAnchor(l));
        click(Keys.MOUSE_BUTTON_LEFT);
        AutoAlignJob job = AutoAlignService.current();
        assertEquals(l.id(), job.schematicId());
        click(Keys.MOUSE_BUTTON_RIGHT);
        assertEquals(AutoAlignJob.Phase.CANCELLED, job.phase());
    }

    @Test
    void toolbarSpritesHavePlaceholders() throws Exception {
        // The tools' icons and the toolbar's mouse-button glyphs.
        List<Identifier> sprites = new ArrayList<>(List.of(
                Identifier.fromNamespaceAndPath("buildprint", "editor/mouse_left"),
                Identifier.fromNamespaceAndPath("buildprint", "editor/mouse_right")));
        for (EditorTool t : EditorTool.values()) sprites.add(t.sprite());
        // Each sprite must be a PNG under assets/<namespace>/textures/gui/sprites/<path>.png on
        // the test class path. A missing file gives a null stream, which ImageIO.read rejects with
        // an exception, so the test fails.
        for (Identifier id : sprites) {
            String png = "assets/" + id.getNamespace() + "/textures/gui/sprites/" + id.getPath() + ".png";
            try (InputStream in = EditorTest.class.getClassLoader().getResourceAsStream(png)) {
                assertNotNull(ImageIO.read(in), png);
            }
        }
    }

    @Test
    void saveExportsTheSelectionToTheLibraryOrWhereTheFileDialogSays() throws Exception {
        TestWorld.set(level, 3, 70, 3, Blocks.STONE);
        TestWorld.set(level, 4, 70, 3, Blocks.OAK_PLANKS);
        toggleEditor();
        // Key 3 picks Save. With no region, a click opens no screen and only shows an overlay
        // message.
        key(Keys.KEY_1 + 2); // Save, with nothing selected
        click(Keys.MOUSE_BUTTON_LEFT);
        assertNull(mc.gui.screen());
        assertEquals("Nothing is selected", mc.player.overlayMessage.getString());

        EditorMode.selection().add(new RegionSelection(new BlockPos(3, 70, 3), new BlockPos(4, 70, 3)));
        click(Keys.MOUSE_BUTTON_LEFT);
        assertInstanceOf(EditorSaveScreen.class, mc.gui.screen());
        // Nine backspaces, the length of "selection", empty the name field before the new name is
        // typed.
        for (int i = 0; i < "selection".length(); i++) ScreenDriver.key(259); // backspace
        ScreenDriver.type("Stone hut");
        ScreenDriver.click("Save to the schematics folder");
        assertNull(mc.gui.screen());
        // A finished save clears the selection.
        assertTrue(EditorMode.selection().isEmpty());
        // The space in "Stone hut" becomes an underscore in the file name. Blocks x 3 and 4 land
        // at relative 0 and 1 in the saved schematic.
        Schematic s = SchematicFormatRegistry.read(game.resolve("schematics/Stone_hut.litematic"));
        assertEquals(List.of("minecraft:stone", "minecraft:oak_planks"),
                List.of(s.blocks().get(0, 0, 0).id(), s.blocks().get(1, 0, 0).id()));

        // Save as: the file dialog (src/test/bin/zenity) answers on its own thread with the name it
        // was offered, and the save runs when the client thread gets the answer.
        EditorMode.selection().add(new RegionSelection(new BlockPos(3, 70, 3), new BlockPos(3, 70, 3)));
        click(Keys.MOUSE_BUTTON_LEFT);
        assertInstanceOf(EditorSaveScreen.class, mc.gui.screen());
        ScreenDriver.click("Save as...");
        assertNull(mc.gui.screen());
        // The save runs later, on the client thread, so the world ticks until the selection
        // empties. The file keeps the offered name, selection.
        TestWorld.tickUntil(() -> EditorMode.selection().isEmpty());
        Path saved = game.resolve("schematics/selection.litematic");
        assertEquals("minecraft:stone", SchematicFormatRegistry.read(saved).blocks().get(0, 0, 0).id());
    }
}
