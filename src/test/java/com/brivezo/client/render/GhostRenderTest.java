/*
 * Renders frames of one loaded schematic row in a joined test level and counts what the mod's
 * ghost, overlay and marker renderers produce. The shared setup in load builds a 7x2x1 schematic,
 * places three blocks in the world so the diff reports one correct, one wrong and one extra cell,
 * saves and reloads it as a litematic, and ticks the diff service until results exist. reset
 * restores the show filter, the slice and the shader flag before each test, because all tests
 * share the one LoadedSchematic. frames renders several frames and the counts are read from the
 * last one.
 */
package com.brivezo.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivezo.TestWorld;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stand-in frames of a loaded schematic: seven lone blocks (one built right, one wrong), a sign, an armour stand. */
class GhostRenderTest {
    /** A lone cube's ghost: six faces of four vertices. */
    private static final int CUBE = 24;
    /**
     * Render type names used as keys into a frame's drawn-vertex counts: the ghost pass and the
     * status overlay pass.
     */
    private static final String GHOST = "buildprint:ghost_opaque";
    private static final String OVERLAY = "buildprint:overlay_ontop";

    @TempDir
    static Path game;
    /**
     * Set once in load and changed by every test, which is why reset runs before each one.
     */
    static LoadedSchematic loaded;

    @BeforeAll
    static void load() throws Exception {
        TestWorld.start(game);
        ClientLevel level = TestWorld.join("Ghosts", null);
        // Initialised once before any frame is rendered; every frame counted below goes through
        // this backend.
        new RenderBackend262().init();
        Schematic s = new Schematic(7, 2, 1);
        // Stones at x = 0, 2, 4 and 6 on the bottom row; with the two upper stones and the sign
        // this makes seven blocks in all.
        for (int x = 0; x <= 6; x += 2) s.blocks().set(x, 0, 0, BlockStateRef.parse("stone"));
        s.blocks().set(1, 1, 0, BlockStateRef.parse("stone"));
        s.blocks().set(3, 1, 0, BlockStateRef.parse("stone"));
        s.blocks().set(5, 1, 0, BlockStateRef.parse("oak_sign"));
        CompoundTag sign = new CompoundTag();
        sign.putString("id", "minecraft:sign");
        s.blockEntities().add(new BlockEntityData(5, 1, 0, sign));
        CompoundTag stand = new CompoundTag();
        stand.putString("id", "minecraft:armor_stand");
        // Armour stand at the centre of cell (3, 0, 0) with yaw 90; it is the only entity in the
        // schematic.
        s.entities().add(new EntityData(3.5, 0, 0.5, 90, 0, stand));
        // The build sits with cell (x, y, z) at world (x, 64 + y, z), so these three world blocks
        // fall on cells (0,0,0), (2,0,0) and (1,0,0).
        TestWorld.set(level, 0, 64, 0, Blocks.STONE);        // built right
        TestWorld.set(level, 2, 64, 0, Blocks.DIRT);         // wrong block
        TestWorld.set(level, 1, 64, 0, Blocks.COBBLESTONE);  // extra: the build wants air there

        // Saved and loaded back through the normal file path, so the tests work on a
        // LoadedSchematic made as a player's would be; orElseThrow fails setup if saving yields
        // nothing.
        Path file = SchematicLoader.saveAsLitematic(s, SchematicLibrary.rootDir().resolve("row")).orElseThrow();
        AtomicReference<LoadedSchematic> ref = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, ref::set);
        // loadIntoWorld hands its result to the callback later, so ticks run until it arrives.
        TestWorld.tickUntil(() -> ref.get() != null);
        loaded = ref.get();
        // DiffService is ticked by hand inside the wait; the loop ends once cell (1,0,0), the
        // extra cobblestone, has a status other than UNKNOWN, and the tests take that as the diff
        // being ready.
        TestWorld.tickUntil(() -> {
            DiffService.tick(Minecraft.getInstance());
            return DiffCache.get(loaded).status(1, 0, 0) != CellStatus.UNKNOWN;
        });
        // Step back and look at the row (yaw 0 faces +Z).
        Minecraft.getInstance().player.snapTo(3.5, 64, -5, 0, 20);
    }

    @BeforeEach
    void reset() {
        loaded.setShowFilter(ShowFilter.TODO);
        loaded.setSliceEnabled(false);
        // The shader test sets this flag; clearing it keeps the other tests on the non-shader draw
        // path.
        IrisApi.shaderPackInUse = false;
    }

    /**
     * Renders n frames and returns only the last; several frames are needed where geometry is
     * built over more than one, and n below 1 returns null.
     */
    private static GameRenderer.Frame frames(int n) {
        GameRenderer.Frame frame = null;
        for (int i = 0; i < n; i++) frame = Minecraft.getInstance().gameRenderer.render();
        return frame;
    }

    @Test
    void ghostGeometryFollowsTheBlocksTheFilterAndTheSlice() {
        // Seven blocks, the one built right is not shown.
        assertEquals(CUBE * ((int) loaded.schematic().blockCount() - 1), frames(2).drawnVertices(GHOST));
        // MISTAKES leaves only the wrong dirt block at cell (2,0,0): one cube, 24 vertices.
        loaded.setShowFilter(ShowFilter.MISTAKES);
        assertEquals(CUBE, frames(2).drawnVertices(GHOST));
        loaded.setShowFilter(ShowFilter.TODO);
        loaded.setSliceAxis(SliceAxis.Y);
        loaded.setSliceEnabled(true);
        loaded.setSliceLevel(1);
        loaded.setSliceThickness(1);
        // A Y slice at level 1, one thick, keeps the upper row: stones at x = 1 and x = 3 and the
        // sign at x = 5, three cubes or 72 vertices.
        assertEquals(CUBE * 3, frames(2).drawnVertices(GHOST));
        // Consolidated into one buffer per layer after a quiet spell, the same geometry is drawn.
        assertEquals(CUBE * 3, frames(45).drawnVertices(GHOST));
    }

    @Test
    void blockEntityAndEntityGhostsAreSubmitted() {
        // The sign and the armour stand, swapped to translucent at the ghost opacity (85%).
        SubmitNodeStorage.Submitted ghost = new SubmitNodeStorage.Submitted("entity_translucent", 216 << 24 | 0xFFFFFF);
        // Alpha 216 over white RGB, 216 being 85% of 255 with the fraction dropped; the sign and
        // the armour stand submit the same entry, so the list holds two equal items.
        assertEquals(List.of(ghost, ghost), frames(3).models());
        // Showing only mistakes hides the missing sign; entities follow only the slice.
        loaded.setShowFilter(ShowFilter.MISTAKES);
        // Under MISTAKES only the armour stand is left, one entry.
        assertEquals(List.of(ghost), frames(1).models());
    }

    @Test
    void statusOverlayMarksTheWrongAndExtraBlocks() {
        // Ticked by hand so the overlay has gathered its boxes before the frame is drawn.
        StatusOverlay.tick(Minecraft.getInstance());
        // Two tinted boxes (the wrong block, the extra one) of six quads each.
        assertEquals(2 * CUBE, frames(1).drawnVertices(OVERLAY));
    }

    @Test
    void withShadersTheGhostIsSubmittedAndTheOverlayDrawnAfterTheLevel() {
        IrisApi.shaderPackInUse = true;
        StatusOverlay.tick(Minecraft.getInstance());
        GameRenderer.Frame frame = frames(2);
        // With shaders on, the same six cubes go to the translucent_moving_block submission
        // instead of the ghost pass, which draws nothing.
        assertEquals(CUBE * ((int) loaded.schematic().blockCount() - 1), frame.submittedVertices().get("translucent_moving_block"));
        assertEquals(0, frame.drawnVertices(GHOST));
        assertEquals(2 * CUBE, frame.drawnVertices(OVERLAY));
    }

    @Test
    void extraBlocksGetMarkers() {
        loaded.setShowFilter(ShowFilter.EXTRA);
        ExtraMarkerRenderer.tick(Minecraft.getInstance());
        GameRenderer.Frame frame = frames(1);
        // Exactly one cuboid gizmo in that colour, for the one extra block, and EXTRA draws no
        // ghost geometry at all.
        assertEquals(1, frame.gizmos().stream().filter(g -> g.kind().equals("cuboid") && g.color() == 0xFFB04CE0).count());
        assertEquals(0, frame.drawnVertices(GHOST));
    }
}
