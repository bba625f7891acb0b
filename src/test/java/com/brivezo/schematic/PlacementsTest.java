/*
 * Drives the placement lifecycle end to end on a TestWorld rooted in a temporary game directory. A
 * schematic is saved into the library, loaded at the player's position, edited and saved through
 * PlacementPersistence, then restored or kept apart as the test joins, leaves and switches worlds.
 * PlacementStore is read directly under keys such as "sp:Home" to check what actually reached
 * disk. The TempDir is static and start runs once, so all tests share one game directory, store
 * and SchematicManager state, and each test joins its own world name.
 */
package com.brivezo.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.schematic.migration.MigrationManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.PlacementEntry;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.persistence.PlacementStore;
import com.brivezo.schematic.persistence.WorldKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlacementsTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        TestWorld.start(game);
    }

    /**
     * Writes a two-block-wide schematic with one stone block into the library root under the given
     * name and returns the saved path; orElseThrow fails the test if saving produced nothing.
     */
    private static Path libraryFile(String name) throws Exception {
        Schematic s = new Schematic(2, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("stone"));
        return SchematicLoader.saveAsLitematic(s, SchematicLibrary.rootDir().resolve(name)).orElseThrow();
    }

    /**
     * Loading finishes through a callback, so the helper ticks the test world until the callback
     * has stored a result and then returns it.
     */
    private static LoadedSchematic load(Path file) {
        AtomicReference<LoadedSchematic> loaded = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, loaded::set);
        TestWorld.tickUntil(() -> loaded.get() != null);
        return loaded.get();
    }

    /**
     * One persistence tick right after joining lets PlacementPersistence see the new world before
     * the test goes on; any restore it starts is awaited separately with tickUntil.
     */
    private static void enter(String world, String server) {
        TestWorld.join(world, server);
        PlacementPersistence.onClientTick();
    }

    @Test
    void loadEditRestartAndSwitchWorlds() throws Exception {
        enter("Home", null);
        Path file = libraryFile("hut");
        // The load origin is the player's block position: 10.5, 70, -4.5 floors to 10, 70, -5, as
        // asserted below.
        Minecraft.getInstance().player.setPos(10.5, 70, -4.5);
        LoadedSchematic loaded = load(file);

        Placement p = loaded.placement();
        assertEquals(List.of(10, 70, -5), List.of(p.originX, p.originY, p.originZ));
        assertEquals("minecraft:overworld", loaded.dimension());
        assertEquals(List.of(file), SchematicHistory.recentPaths());
        assertTrue(Minecraft.getInstance().player.chat.getLast().getString().startsWith("Loaded hut.litematic"));
        assertEquals(1, PlacementStore.load("sp:Home").size());

        // The menu's edits, each followed by a save.
        loaded.setDisplayName("Cabin");
        p.setOrigin(1, 2, 3);
        p.setRotation(Placement.Rotation.CW_90);
        p.setFlipped(true);
        loaded.setVisible(false);
        PlacementPersistence.saveCurrent();
        // A second build is loaded and removed before the next save, so the store must still hold
        // only the first entry afterwards.
        LoadedSchematic second = load(libraryFile("shed"));
        SchematicManager.remove(second.id());
        PlacementPersistence.saveCurrent();

        PlacementEntry e = PlacementStore.load("sp:Home").getFirst();
        assertEquals(1, PlacementStore.load("sp:Home").size());
        assertEquals("Cabin", e.name);
        assertEquals(List.of(1, 2, 3), List.of(e.originX, e.originY, e.originZ));
        assertEquals("CW_90", e.rotation);
        // A flipped placement is stored as the left-right mirror constant.
        assertEquals(PlacementEntry.MIRROR_LEFT_RIGHT, e.mirror);
        assertFalse(e.visible);

        // Restart in the same world: the placement comes back.
        PlacementPersistence.onDisconnect();
        // Persistence is told about the disconnect first, while the builds still exist; after the
        // client disconnects the manager holds none.
        Minecraft.getInstance().disconnect();
        assertEquals(0, SchematicManager.count());
        enter("Home", null);
        // Restore adds the build, then applies its saved settings, on its own thread.
        TestWorld.tickUntil(() -> SchematicManager.count() == 1 && !SchematicManager.snapshot().getFirst().isVisible());
        LoadedSchematic back = SchematicManager.snapshot().getFirst();
        assertEquals("Cabin", back.displayName());
        assertEquals(Placement.Rotation.CW_90, back.placement().rotation);
        assertTrue(back.placement().flipped);

        // Another world has none of them.
        enter("Elsewhere", null);
        assertEquals(0, SchematicManager.count());
        // Switching to Elsewhere must not overwrite the Home entry with that world's empty set.
        assertEquals(1, PlacementStore.load("sp:Home").size());

        // Leaving before the restore has brought the build back keeps it stored.
        enter("Home", null);
        PlacementPersistence.onDisconnect();
        assertEquals(1, PlacementStore.load("sp:Home").size());
    }

    @Test
    void oldKeysAndLitematicaPlacementsAreAdopted() throws Exception {
        Path file = libraryFile("tower");
        // A bare entry with only a file and a name, stored under a key that still carries a
        // dimension suffix.
        PlacementEntry legacy = new PlacementEntry();
        legacy.file = file.toString();
        legacy.name = "Old tower";
        PlacementStore.save("mp:play.example.net/minecraft:overworld", List.of(legacy));
        // The same server typed another way by this client.
        enter("Server", "Play.Example.net:25565");
        // The current key lowercases the host, drops the :25565 port and has no dimension suffix,
        // unlike the key the legacy entry was stored under.
        assertEquals("mp:play.example.net", WorldKey.current());
        TestWorld.tickUntil(() -> SchematicManager.count() == 1);
        assertEquals("Old tower", SchematicManager.snapshot().getFirst().displayName());
        // Once adopted, nothing is left under the old key.
        assertTrue(PlacementStore.load("mp:play.example.net/minecraft:overworld").isEmpty());

        Path dir = game.resolve("config/litematica/Castle");
        Files.createDirectories(dir);
        // A placements file for the world Castle in the overworld, in the layout the migration
        // imports; backslashes in the path are doubled so a Windows path stays valid JSON.
        Files.writeString(dir.resolve("data_dim_minecraft_overworld.json"), """
                {"placements": [{"schematic": "%s", "name": "Keep", "pos": [5, 64, 9], "rotation": 2,
                                 "enabled": true}]}""".formatted(file.toString().replace("\\", "\\\\")));
        // The presence of that directory makes the migration ask to run, and runImport reports one
        // placement imported.
        assertTrue(MigrationManager.shouldPrompt());
        assertEquals(1, MigrationManager.runImport());
        enter("Castle", null);
        TestWorld.tickUntil(() -> SchematicManager.count() == 1);
        LoadedSchematic keep = SchematicManager.snapshot().getFirst();
        assertEquals("Keep", keep.displayName());
        assertEquals(List.of(5, 64, 9), List.of(keep.placement().originX, keep.placement().originY, keep.placement().originZ));
        // The imported rotation value 2 is expected to arrive as CW_180.
        assertEquals(Placement.Rotation.CW_180, keep.placement().rotation);
        assertEquals("minecraft:overworld", keep.dimension());
        // The import wrote the entry under the single-player key for Castle, which is what the
        // join above restored from.
        assertEquals(1, PlacementStore.load("sp:Castle").size());
    }

    @Test
    void worldKeyFileStems() {
        // File stems must be the same for the same key, limited to letters, digits, dot,
        // underscore and hyphen even when the key holds slashes, backslashes and colons, and must
        // keep "a b" and "a_b" apart so two worlds never share a file; null maps to "none".
        assertEquals(WorldKey.toFileStem("sp:My World"), WorldKey.toFileStem("sp:My World"));
        assertTrue(WorldKey.toFileStem("mp:a/b\\c:1").matches("[A-Za-z0-9._-]+"));
        assertNotEquals(WorldKey.toFileStem("sp:a b"), WorldKey.toFileStem("sp:a_b"));
        assertEquals("none", WorldKey.toFileStem(null));
        // With no world joined, both the key and the dimension are null.
        Minecraft.getInstance().disconnect();
        assertNull(WorldKey.current());
        assertNull(WorldKey.currentDimension());
    }
}
