package com.brivezo.client.edit;

import com.brivezo.Buildprint;
import com.brivezo.client.KeyCategories;
import com.brivezo.client.gui.EditorSaveScreen;
import com.brivezo.client.render.ViewSettings;
import com.brivezo.compat.InputCompat;
import com.brivezo.compat.Keys;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.align.AutoAlignJob;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;

import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.ClientInput;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The editor UI: the toggle key, the tools, and the mouse and scroll handling that drives them.
 *
 * <p>While the editor is active the player's input is swapped for an empty {@link ClientInput}, so the
 * movement keys drive the free camera instead of the player.
 */
public final class EditorController {

    /** Reach of block picks in the editor. */
    public static final double PICK_REACH = 256;

    /**
     * This is null until init runs, which is why tick checks it first.
     */
    private static KeyMapping toggleKey;
    private static ClientInput savedInput;
    private static boolean showControls = false;
    private static EditorTool tool = EditorTool.SELECT;
    private static Handle hovered;
    /** The handle currently being dragged; null outside a drag. */
    private static Handle dragging;
    /**
     * Resize tool: the corner mask picked by left-clicking a corner handle, or -1 when none is selected.
     * Cleared by right-click.
     */
    private static int selectedCorner = -1;
    /**
     * Select tool: the first click's corner, held until the second click closes the box. Null outside
     * that two-click gesture.
     */
    private static BlockPos pendingCorner;
    /**
     * Whether the pending first corner opens an additional region (shift was held, or the set was empty)
     * rather than replacing the active one. Decided at the first click, acted on at the second.
     */
    private static boolean addingNewRegion;
    /** Move tool: the translate held between press and release; null outside a grab. */
    private static MoveProjector.Grab moveGrab;
    /** Rotate tool: the held orbit grab, mirroring {@link #moveGrab}. */
    private static RotateProjector.Grab rotateGrab;
    /** This frame's swept rotation in degrees. */
    private static int rotateSweep;
    /**
     * The blueprint the placement tools steer, chosen by aiming at it. {@code -1} until one is chosen and
     * after the editor exits. See {@link #targetBlueprint}.
     */
    private static int targetBlueprintId = -1;
    /** Auto-align's tracked job; null when no alignment is running. */
    private static AutoAlignJob alignJob;

    private EditorController() {}

    public static void init() {
        toggleKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.buildprint.editor", Keys.KEY_B, KeyCategories.MAIN));
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("buildprint", "editor_panel"),
                (ctx, delta) -> EditorPanel.render(ctx));
    }

    public static KeyMapping toggleKey() {
        return toggleKey;
    }

    public static EditorTool tool() {
        return tool;
    }

    /** Switch tools, dropping any gesture the old tool had in flight. */
    public static void setTool(EditorTool next) {
        // Re-selecting the current tool is a no-op, so a gesture in progress survives it.
        if (next == null || next == tool) {
            return;
        }
        tool = next;
        dragging = null;
        moveGrab = null;
        rotateGrab = null;
        pendingCorner = null;
        // Leaving RESIZE drops the picked corner, so returning to RESIZE starts with none
        // selected.
        if (next != EditorTool.RESIZE) {
            selectedCorner = -1;
        }
    }

    /**
     * Select the tool with the given one-based number.
     *
     * @return whether {@code oneBased} named a tool; otherwise the tool is left untouched
     */
    public static boolean selectToolByNumber(int oneBased) {
        EditorTool picked = EditorTool.byNumber(oneBased);
        if (picked == null) {
            return false;
        }
        setTool(picked);
        return true;
    }

    /**
     * The blueprint the placement tools steer: the explicit target (chosen by aiming), else the HUD's
     * focused blueprint, else {@code null}.
     */
    public static LoadedSchematic targetBlueprint() {
        // A stale id, such as one for a removed blueprint, falls through to the HUD focus without
        // being reset.
        if (targetBlueprintId >= 0) {
            LoadedSchematic l = SchematicManager.get(targetBlueprintId);
            if (l != null) {
                return l;
            }
        }
        return ViewSettings.focused();
    }

    private static void setTargetBlueprint(LoadedSchematic l) {
        if (l == null) {
            return;
        }
        targetBlueprintId = l.id();
        // This keeps the HUD's focused blueprint in step with the explicit target.
        ViewSettings.setFocused(l.id());
    }

    /**
     * The visible blueprint whose world bounds the crosshair ray enters first, or {@code null}.
     */
    private static LoadedSchematic blueprintUnderCrosshair(Minecraft mc) {
        EditorRaycaster.Ray ray = EditorRaycaster.crosshair(mc);
        LoadedSchematic best = null;
        double bestT = Double.MAX_VALUE;
        for (LoadedSchematic l : SchematicManager.all()) {
            if (!l.isVisible()) {
                continue;
            }
            var b = DiffScanner.worldBounds(l);
            // World bounds are inclusive, so the box extends one past max to cover the last block.
            AABB box = new AABB(
                    b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
            double t = EditorRaycaster.rayAabb(ray, box);
            // A negative t is never taken. On equal distances the earlier blueprint in the list
            // wins, because the test is strict.
            if (t >= 0 && t < bestT) {
                bestT = t;
                best = l;
            }
        }
        return best;
    }

    public static void tick(Minecraft mc) {
        if (toggleKey != null) {
            // Every queued press toggles once, so two presses within one tick enter and then exit.
            while (toggleKey.consumeClick()) {
                toggle(mc);
            }
        }
        if (!EditorMode.isActive()) {
            return;
        }
        // The freecam moves only while the mouse is grabbed.
        if (mc.mouseHandler.isMouseGrabbed() && EditorMode.freecam() != null) {
            EditorMode.freecam().tick(mc);
        }
        tickAlign();
    }

    /**
     * Cycle whatever this tool edits: the active region for selection tools, otherwise the target
     * blueprint.
     */
    public static void cycleTarget(int delta) {
        if (tool.actsOnSelection()) {
            EditorMode.selection().cycleActive(delta);
            // The picked corner mask belonged to the previous region's handles.
            selectedCorner = -1;
        } else {
            cycleBlueprint(delta);
        }
    }

    /** Step the target through blueprints in list order, wrapping at both ends. */
    private static void cycleBlueprint(int delta) {
        List<LoadedSchematic> all = SchematicManager.snapshot();
        if (all.isEmpty()) {
            overlay(Component.translatable("buildprint.editor.no_blueprint"));
            return;
        }
        LoadedSchematic current = targetBlueprint();
        // If the current target is null or missing from the list, the step starts from index 0.
        int index = 0;
        for (int i = 0; i < all.size(); i++) {
            if (current != null && all.get(i).id() == current.id()) {
                index = i;
                break;
            }
        }
        // floorMod wraps negative steps, so index 0 with delta -1 across 3 blueprints lands on 2.
        LoadedSchematic next = all.get(Math.floorMod(index + delta, all.size()));
        setTargetBlueprint(next);
        overlay(Component.literal(next.displayName()));
    }

    /** Toggle the controls card on the panel. */
    public static void toggleControlsCard() {
        showControls = !showControls;
    }

    /** Remove the active region. */
    public static void deleteActiveRegion() {
        EditorMode.selection().removeActive();
        // This ensures the next select click starts a fresh box rather than closing a box on the
        // removed region.
        pendingCorner = null;
        selectedCorner = -1;
    }

    /** Drop every region and any half-made selection. */
    public static void clearSelection() {
        EditorMode.selection().clear();
        pendingCorner = null;
        selectedCorner = -1;
    }

    /**
     * Once per rendered frame: update the hovered handle and apply any active drag from this frame's ray.
     */
    public static void frameUpdate(Minecraft mc) {
        if (!EditorMode.isActive()) {
            hovered = null;
            return;
        }
        RegionSelection active = EditorMode.selection().active();
        EditorRaycaster.Ray ray = EditorRaycaster.crosshair(mc);
        Vec3 cam = mc.gameRenderer.mainCamera().position();

        if (tool == EditorTool.MOVE) {
            LoadedSchematic target = targetBlueprint();
            if (target == null) {
                hovered = null;
                return;
            }
            if (moveGrab != null) {
                // An active grab is re-applied from each frame's ray, and its handle stays
                // highlighted throughout.
                MoveProjector.apply(moveGrab, target.placement(), ray);
                hovered = moveGrab.handle();
                return;
            }
            hovered = HandlePicker.pick(
                    HandleSet.translate(gizmoAnchor(target), cam), ray);
        } else if (tool == EditorTool.ROTATE) {
            LoadedSchematic target = targetBlueprint();
            if (target == null) {
                hovered = null;
                return;
            }
            if (rotateGrab != null) {
                RotateProjector.apply(rotateGrab, target, ray);
                // The sweep is recomputed from scratch every frame rather than accumulated.
                rotateSweep = RotateProjector.sweptDegrees(rotateGrab, ray);
                hovered = rotateGrab.handle();
                return;
            }
            hovered = HandlePicker.pick(
                    HandleSet.rotate(gizmoAnchor(target), cam), ray);
        } else if (dragging != null && active != null) {
            // Drags only start from resizePress, and setTool clears them, so this branch only runs
            // under RESIZE.
            DragProjector.applyDrag(active, dragging, ray);
            hovered = dragging;
        } else if (tool == EditorTool.RESIZE && active != null) {
            hovered = HandlePicker.pick(HandleSet.build(active, selectedCorner, cam), ray);
        } else {
            hovered = null;
        }
    }

    public static Handle hoveredHandle() {
        return hovered;
    }

    public static RotateProjector.Grab rotateDrag() {
        return rotateGrab;
    }

    public static int rotateSweep() {
        return rotateSweep;
    }

    /** The corner mask the HUD should outline, or -1 — shown only while RESIZE is the tool. */
    public static int selectedCorner() {
        return tool == EditorTool.RESIZE ? selectedCorner : -1;
    }

    public static boolean showControls() {
        return showControls;
    }

    public static BlockPos pendingCorner() {
        return pendingCorner;
    }

    public static void onMouseButton(MouseButtonInfo info, int action) {
        Minecraft mc = Minecraft.getInstance();
        // Clicks are ignored when there is no player.
        if (mc.player == null) {
            return;
        }
        boolean press = action == Keys.PRESS;
        int button = info.button();
        boolean shift = (info.modifiers() & Keys.MOD_SHIFT) != 0;

        if (button == Keys.MOUSE_BUTTON_LEFT) {
            if (press) {
                leftPress(mc, shift);
            } else {
                // Any left release ends every grab and drag, whether or not the press started one.
                leftRelease();
            }
        } else if (button == Keys.MOUSE_BUTTON_RIGHT && press) {
            rightPress(mc);
        }
    }

    private static void leftPress(Minecraft mc, boolean shift) {
        // Tools that move or reshape things refuse to act on a locked target.
        if (movesThings(tool) && lockedTargetWarning(mc)) {
            return;
        }
        switch (tool) {
            case SELECT -> selectClick(mc, shift);
            case PLACE -> placeAtCrosshair(mc);
            case MOVE -> {
                if (hovered != null) {
                    LoadedSchematic target = targetBlueprint();
                    if (target != null) {
                        // The grab records the press-time ray, and frameUpdate moves the placement
                        // relative to it.
                        moveGrab = MoveProjector.begin(
                                hovered, target.placement(), EditorRaycaster.crosshair(mc));
                    }
                } else {
                    pickTarget(mc);
                }
            }
            case ROTATE -> {
                if (hovered != null) {
                    LoadedSchematic target = targetBlueprint();
                    if (target != null) {
                        rotateGrab = RotateProjector.begin(
                                hovered, target, EditorRaycaster.crosshair(mc));
                    }
                } else {
                    // Off the gizmo: quarter-turn the blueprint under the crosshair.
                    LoadedSchematic l = pickTarget(mc);
                    if (l != null && !lockedTargetWarning(mc)) {
                        PlacementTransform.rotateInPlace(l, l.placement().rotation.turned(1));
                    }
                }
            }
            case RESIZE -> resizePress(mc);
            case AUTO_ALIGN -> startAlign(mc);
            case SAVE -> save(mc);
        }
    }

    private static void leftRelease() {
        dragging = null;
        moveGrab = null;
        rotateGrab = null;
        // The sweep is reset so nothing reports a stale rotation after release.
        rotateSweep = 0;
    }

    private static void rightPress(Minecraft mc) {
        switch (tool) {
            case RESIZE -> selectedCorner = -1;
            case PLACE -> bringToViewer(mc);
            case MOVE -> bringToViewer(mc);
            case ROTATE -> {
                // Flip the blueprint under the crosshair.
                LoadedSchematic l = pickTarget(mc);
                if (l != null && !lockedTargetWarning(mc)) {
                    l.placement().toggleFlip();
                    overlay(Component.translatable(l.placement().flipped
                            ? "buildprint.editor.flipped"
                            : "buildprint.editor.unflipped", l.displayName()));
                }
            }
            case AUTO_ALIGN -> cancelAlign();
            default -> { }
        }
    }

    /** Start auto-aligning the blueprint under the crosshair (or the current target). */
    private static void startAlign(Minecraft mc) {
        LoadedSchematic l = pickTarget(mc);
        if (l == null || lockedTargetWarning(mc)) {
            return;
        }
        // Only the newest job is tracked here, and any earlier reference is dropped.
        alignJob = AutoAlignService.start(l);
    }

    private static void cancelAlign() {
        AutoAlignService.cancel();
        // Clearing the reference stops tickAlign from reporting progress or an outcome.
        alignJob = null;
    }

    /** Follow the job: show progress while it runs, then report its outcome once. */
    private static void tickAlign() {
        if (alignJob == null) {
            return;
        }
        if (!alignJob.phase().finished()) {
            overlay(Component.translatable("buildprint.editor.aligning", alignJob.percent()));
            return;
        }
        // The field is cleared before claiming, so this controller stops following the job even
        // when the claim fails.
        AutoAlignJob done = alignJob;
        alignJob = null;
        if (!done.claimOutcome()) {
            return; // another consumer already reported it
        }
        Component outcome = done.outcomeMessage(false);
        // When the message is null, nothing is shown.
        if (outcome != null) {
            overlay(outcome);
        }
    }

    /**
     * Re-target to the blueprint the crosshair is on, then resolve the target. Shared by MOVE, ROTATE,
     * and AUTO_ALIGN.
     */
    private static LoadedSchematic pickTarget(Minecraft mc) {
        LoadedSchematic aimed = blueprintUnderCrosshair(mc);
        if (aimed != null) {
            setTargetBlueprint(aimed);
        }
        // A blueprint under the crosshair wins; otherwise the previous target is used.
        LoadedSchematic l = aimed != null ? aimed : targetBlueprint();
        if (l == null) {
            overlay(Component.translatable("buildprint.editor.no_blueprint"));
        }
        return l;
    }

    /**
     * Scrolling cycles tools (up steps back, down steps forward); with Ctrl held it adjusts the freecam
     * speed instead.
     */
    public static void onScroll(double scrollDelta) {
        // A zero delta changes neither the speed nor the tool.
        if (scrollDelta == 0) {
            return;
        }
        if (ctrlDown()) {
            if (EditorMode.freecam() != null) {
                EditorMode.freecam().adjustSpeed(scrollDelta);
            }
        } else {
            // A positive delta (scrolling up) steps one tool back.
            setTool(tool.cycled(scrollDelta > 0 ? -1 : 1));
        }
    }

    private static boolean ctrlDown() {
        return InputCompat.isKeyDown(Keys.KEY_LCONTROL)
                || InputCompat.isKeyDown(Keys.KEY_RCONTROL);
    }

    /**
     * The first click sets a pending corner, the second closes the box. The completed region is added
     * when shift was held on the first click (or the set was empty), otherwise it replaces the active one.
     */
    private static void selectClick(Minecraft mc, boolean shift) {
        BlockPos hit = EditorRaycaster.pickBlock(mc,
                EditorRaycaster.crosshair(mc), PICK_REACH);
        SelectionSet set = EditorMode.selection();
        if (pendingCorner == null) {
            pendingCorner = hit;
            // The add-or-replace choice is fixed here, so holding shift at the second click has no
            // effect.
            addingNewRegion = shift || set.isEmpty();
        } else {
            RegionSelection region = new RegionSelection(pendingCorner, hit);
            if (addingNewRegion) {
                set.add(region);
            } else {
                set.setActiveRegion(region);
            }
            pendingCorner = null;
            addingNewRegion = false;
            // A new or replaced active region invalidates the picked corner mask.
            selectedCorner = -1;
        }
    }

    /**
     * A hovered corner handle becomes the selected corner; any other hovered handle begins a drag.
     */
    private static void resizePress(Minecraft mc) {
        // CORNER handles are selected rather than dragged. Every other kind goes to DragProjector
        // through frameUpdate.
        if (hovered != null && hovered.kind() == Handle.Kind.CORNER) {
            selectedCorner = hovered.cornerMask();
        } else if (hovered != null) {
            dragging = hovered;
        }
    }

    /**
     * The center of the blueprint's world bounds, where the MOVE and ROTATE gizmos sit.
     */
    public static Vec3 gizmoAnchor(LoadedSchematic l) {
        var b = DiffScanner.worldBounds(l);
        // Max is inclusive, hence the +1. For x 0..9, (0 + 9 + 1) / 2.0 = 5.0. Dividing by 2.0
        // keeps odd sizes exact, so 0..8 gives 4.5.
        return new Vec3(
                (b.minX() + b.maxX() + 1) / 2.0,
                (b.minY() + b.maxY() + 1) / 2.0,
                (b.minZ() + b.maxZ() + 1) / 2.0);
    }

    /**
     * Move the target's origin to the block the viewer (freecam, else player) stands in.
     */
    private static void bringToViewer(Minecraft mc) {
        if (lockedTargetWarning(mc)) {
            return;
        }
        LoadedSchematic l = targetBlueprint();
        if (l == null) {
            overlay(Component.translatable("buildprint.editor.no_blueprint"));
            return;
        }
        Vec3 at = EditorMode.freecam() != null
                ? EditorMode.freecam().position()
                : (mc.player != null ? mc.player.position() : Vec3.ZERO);
        // containing floors each coordinate, so -0.5 falls in block -1.
        BlockPos p = BlockPos.containing(at);
        l.placement().setOrigin(p.getX(), p.getY(), p.getZ());
        overlay(Component.translatable("buildprint.editor.placed", l.displayName()));
    }

    /** Move the target's origin to the block under the crosshair. */
    private static void placeAtCrosshair(Minecraft mc) {
        LoadedSchematic l = targetBlueprint();
        if (l == null) {
            overlay(Component.translatable("buildprint.editor.no_blueprint"));
            return;
        }
        BlockPos hit = EditorRaycaster.pickBlock(
                mc, EditorRaycaster.crosshair(mc), PICK_REACH);
        l.placement().setOrigin(hit.getX(), hit.getY(), hit.getZ());
        // Placing a blueprint also makes it the explicit target for later moves and rotations.
        setTargetBlueprint(l);
        overlay(Component.translatable("buildprint.editor.placed", l.displayName()));
    }

    /**
     * Hands the selection to the save screen, or reports that nothing is selected.
     */
    private static void save(Minecraft mc) {
        SelectionSet set = EditorMode.selection();
        if (set.isEmpty()) {
            overlay(Component.translatable("buildprint.editor.empty"));
            return;
        }
        mc.gui.setScreen(new EditorSaveScreen(set));
    }

    /** The tools that refuse to act on a locked target. */
    private static boolean movesThings(EditorTool t) {
        // SELECT and SAVE are left out, so they still work while the target is locked.
        return t == EditorTool.MOVE || t == EditorTool.ROTATE
                || t == EditorTool.PLACE || t == EditorTool.RESIZE || t == EditorTool.AUTO_ALIGN;
    }

    /**
     * True when the target's placement is locked; shows a warning and the caller should abort.
     */
    private static boolean lockedTargetWarning(Minecraft mc) {
        LoadedSchematic target = targetBlueprint();
        if (target != null && target.placement().isLocked()) {
            overlay(Component.translatable("buildprint.sync.locked"));
            return true;
        }
        return false;
    }

    private static void overlay(Component msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendOverlayMessage(msg);
        }
    }

    // --- entry / exit ------------------------------------------------------

    private static void toggle(Minecraft mc) {
        // A toggle press without a player or level is consumed by the loop in tick and lost.
        if (mc.player == null || mc.level == null) {
            return;
        }
        if (EditorMode.isActive()) {
            exit(mc);
        } else {
            enter(mc);
        }
    }

    private static void enter(Minecraft mc) {
        FreecamController fc = new FreecamController();
        fc.begin(mc);
        EditorMode.setFreecam(fc);
        freezePlayer(mc);
        // Active is set last, after the freecam is installed and the player frozen, so anything
        // that sees isActive finds both already in place.
        EditorMode.setActive(true);
        // The tool is assigned directly, because exit has already cleared every gesture that
        // setTool would drop.
        tool = EditorTool.SELECT;
        Buildprint.LOGGER.info("Buildprint editor: entered");
    }

    private static void exit(Minecraft mc) {
        // The editor is deactivated first, so frameUpdate and the HUD stop using editor state
        // while it is torn down.
        EditorMode.setActive(false);
        dragging = null;
        hovered = null;
        pendingCorner = null;
        selectedCorner = -1;
        moveGrab = null;
        rotateGrab = null;
        // The explicit target is forgotten, but the HUD's focused blueprint keeps whatever it was
        // last set to.
        targetBlueprintId = -1;

        unfreezePlayer(mc);

        if (EditorMode.freecam() != null) {
            EditorMode.freecam().end(mc);
        }
        EditorMode.setFreecam(null);
    }

    // --- player freeze via ClientInput swap --------------------------------
    //
    // While editing, the player's input is replaced by one that never reads keys,
    // so the movement keys only drive the free camera.

    private static void freezePlayer(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        // The original input object is kept so unfreezePlayer can put it back.
        savedInput = mc.player.input;
        ClientInput blank = new ClientInput() {
            public void tick() {} // never poll the user's keys
        };
        // The blank input starts with no keys held, and its empty tick never changes that.
        blank.keyPresses = Input.EMPTY;
        mc.player.input = blank;
    }

    private static void unfreezePlayer(Minecraft mc) {
        if (mc.player != null && savedInput != null) {
            mc.player.input = savedInput;
        }
        // The saved input is cleared even when nothing was restored, so a later exit cannot bring
        // back an old input.
        savedInput = null;
    }
}
