/*
 * Checks that SchematicFormatRegistry reads each supported file layout into the common Schematic
 * model, covering size, block states, block entity and entity NBT, and metadata. Most tests build
 * an NBT tree by hand with the small helpers at the bottom, write it gzip-compressed into a fresh
 * temporary directory, and read it back, so every expected value follows straight from the tree.
 * The static game directory is prepared in start before TestWorld starts, so the old config file
 * is in place when startup looks for it. The last test requires unknown or cut-off input to fail
 * with an IOException rather than yield a partial schematic.
 */
package com.brivezo.schematic.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintPaths;
import com.brivezo.TestWorld;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.format.litematica.LitematicaFormat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchematicFormatsTest {
    /**
     * A state with two properties, used to check that properties survive the read.
     */
    private static final BlockStateRef STAIRS = BlockStateRef.parse("minecraft:oak_stairs[facing=east,half=top]");

    /**
     * A new directory for each test's files, while game is shared by the whole class.
     */
    @TempDir
    Path dir;

    @TempDir
    static Path game;

    @BeforeAll
    static void start() throws IOException {
        // A config left in the old layout, with a setting changed from its default.
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/buildprint.json"), "{\"ghostOpacity\": 40}");
        // TestWorld.start runs after the old file is written, so its startup is what adopts it.
        TestWorld.start(game);
    }

    @Test
    void startAdoptsOldConfigAndRegistersFormats() {
        // Startup moved the config to its new path and deleted the old file, keeping the changed
        // ghostOpacity of 40; five formats are registered.
        assertTrue(Files.isRegularFile(BuildprintPaths.config()));
        assertFalse(Files.exists(game.resolve("config/buildprint.json")));
        assertEquals(40, ConfigManager.get().ghostOpacity);
        assertEquals(5, SchematicFormatRegistry.all().size());
    }

    @Test
    void litematicWriteThenRead() throws IOException {
        // Twenty blocks long, with the stairs at the far corner 2,1,19, so the last index on every
        // axis is written and read.
        Schematic s = new Schematic(3, 2, 20);
        s.name = "Hut";
        s.blocks().set(0, 0, 0, BlockStateRef.parse("stone"));
        s.blocks().set(2, 1, 19, STAIRS);
        s.blockEntities().add(new BlockEntityData(0, 0, 0, compound("id", "minecraft:chest")));
        s.entities().add(new EntityData(1.5, 1, 2.5, 90f, 0f, compound("id", "minecraft:armor_stand")));
        Path file = dir.resolve("hut.litematic");
        try (OutputStream out = Files.newOutputStream(file)) {
            new LitematicaFormat().write(s, out);
        }
        Schematic back = SchematicFormatRegistry.read(file);
        assertSize(back, 3, 2, 20);
        // Only the two non-air blocks count; the other 118 of the 3×2×20 = 120 cells are air.
        assertEquals(2, back.blockCount());
        assertEquals("minecraft:stone", back.blocks().get(0, 0, 0).id());
        assertEquals(STAIRS, back.blocks().get(2, 1, 19));
        assertEquals("Hut", back.name);
        assertEquals("minecraft:chest", back.blockEntities().getFirst().nbt().getString("id").orElseThrow());
        EntityData e = back.entities().getFirst();
        // The entity keeps its fractional position and its yaw.
        assertEquals(1.5, e.x());
        assertEquals(90f, e.yaw());
    }

    @Test
    void spongeV2ReadByContentDespiteExtension() throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("Version", 2);
        size(root, 2, 1, 2);
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:oak_stairs[facing=east,half=top]", 1);
        // 300 needs two varint bytes: its low seven bits 0x2C plus the continuation bit give 0xAC,
        // and 300 >> 7 gives 0x02, so BlockData reads as indices 0, 1, 300, 0 for the four cells.
        palette.putInt("minecraft:oak_sign[rotation=4]", 300); // two-byte varint
        root.put("Palette", palette);
        // index = (y * length + z) * width + x: (1,0,0) stairs, (0,0,1) sign
        root.putByteArray("BlockData", new byte[] {0, 1, (byte) 0xAC, 0x02, 0});
        CompoundTag sign = compound("Id", "minecraft:sign");
        sign.putIntArray("Pos", new int[] {0, 0, 1});
        sign.put("front_text", new CompoundTag());
        root.put("BlockEntities", list(sign));
        // Entity positions are a list of three doubles; z 1.5 is expected back unchanged.
        CompoundTag pig = compound("Id", "minecraft:pig");
        pig.put("Pos", list(DoubleTag.valueOf(0.5), DoubleTag.valueOf(0), DoubleTag.valueOf(1.5)));
        root.put("Entities", list(pig));
        // Metadata supplies the name, the author and the Date long that lands in created.
        CompoundTag meta = compound("Name", "Porch");
        meta.putString("Author", "Ann");
        meta.putLong("Date", 1234L);
        root.put("Metadata", meta);
        Path file = write(root, "porch.schematic");

        Schematic s = SchematicFormatRegistry.read(file);
        assertSize(s, 2, 1, 2);
        assertEquals(STAIRS, s.blocks().get(1, 0, 0));
        assertEquals(BlockStateRef.parse("oak_sign[rotation=4]"), s.blocks().get(0, 0, 1));
        BlockEntityData be = s.blockEntities().getFirst();
        assertEquals(1, be.z());
        assertEquals("minecraft:sign", be.nbt().getString("id").orElseThrow());
        assertTrue(be.nbt().getCompound("front_text").isPresent());
        assertEquals("minecraft:pig", s.entities().getFirst().nbt().getString("id").orElseThrow());
        assertEquals(1.5, s.entities().getFirst().z());
        assertEquals("Porch", s.name);
        assertEquals("Ann", s.author);
        assertEquals(1234L, s.created);
    }

    @Test
    void spongeV3InsideWrapper() throws IOException {
        // Version 3 nests everything under a root "Schematic" compound, moves the palette and the
        // Data array into a "Blocks" compound, and keeps extra fields in a "Data" compound.
        CompoundTag s = new CompoundTag();
        s.putInt("Version", 3);
        size(s, 1, 2, 1);
        CompoundTag blocks = new CompoundTag();
        CompoundTag palette = new CompoundTag();
        // Here the crafter is palette index 0, so Data {0, 1} puts it at y 0 and air at y 1,
        // giving a block count of 1.
        palette.putInt("minecraft:crafter[orientation=up_north]", 0);
        palette.putInt("minecraft:air", 1);
        blocks.put("Palette", palette);
        blocks.putByteArray("Data", new byte[] {0, 1});
        CompoundTag crafter = compound("Id", "minecraft:crafter");
        crafter.putIntArray("Pos", new int[] {0, 0, 0});
        // disabled_slots sits inside Data but is expected at the top level of the read block
        // entity, next to the lower-case id.
        crafter.put("Data", compound("disabled_slots", "x"));
        blocks.put("BlockEntities", list(crafter));
        s.put("Blocks", blocks);
        CompoundTag frame = compound("Id", "minecraft:item_frame");
        frame.put("Pos", list(DoubleTag.valueOf(0.5), DoubleTag.valueOf(1.5), DoubleTag.valueOf(0.5)));
        CompoundTag data = new CompoundTag();
        // The entity's Rotation list inside Data is read as yaw 180 and pitch 10.
        data.put("Rotation", list(FloatTag.valueOf(180f), FloatTag.valueOf(10f)));
        frame.put("Data", data);
        s.put("Entities", list(frame));
        CompoundTag root = new CompoundTag();
        root.put("Schematic", s);

        Schematic read = SchematicFormatRegistry.read(write(root, "v3.schem"));
        assertSize(read, 1, 2, 1);
        assertEquals(1, read.blockCount());
        assertEquals("minecraft:crafter", read.blocks().get(0, 0, 0).id());
        CompoundTag be = read.blockEntities().getFirst().nbt();
        assertEquals("minecraft:crafter", be.getString("id").orElseThrow());
        assertEquals("x", be.getString("disabled_slots").orElseThrow());
        EntityData e = read.entities().getFirst();
        assertEquals("minecraft:item_frame", e.nbt().getString("id").orElseThrow());
        assertEquals(180f, e.yaw());
        assertEquals(10f, e.pitch());
    }

    @Test
    void structureNbtUsesFirstPalette() throws IOException {
        // Structure NBT gives its size as three ints and may hold several palettes; only the first
        // is read, so the stone in the second never appears.
        CompoundTag root = new CompoundTag();
        root.put("size", list(IntTag.valueOf(2), IntTag.valueOf(2), IntTag.valueOf(1)));
        CompoundTag barrel = compound("Name", "minecraft:barrel");
        barrel.put("Properties", compound("facing", "up"));
        root.put("palettes", list(list(barrel, compound("Name", "minecraft:air")),
                list(compound("Name", "minecraft:stone"))));
        // Blocks are sparse entries, each with a pos, an index into the palette and optional nbt
        // for its block entity.
        CompoundTag b = new CompoundTag();
        b.put("pos", list(IntTag.valueOf(1), IntTag.valueOf(1), IntTag.valueOf(0)));
        b.putInt("state", 0);
        b.put("nbt", compound("id", "minecraft:barrel"));
        // An explicit air entry at 0,0,0 still leaves the block count at 1.
        CompoundTag air = new CompoundTag();
        air.put("pos", list(IntTag.valueOf(0), IntTag.valueOf(0), IntTag.valueOf(0)));
        air.putInt("state", 1);
        root.put("blocks", list(b, air));
        CompoundTag e = new CompoundTag();
        // Entity positions are doubles and 1.25 is kept as it is.
        e.put("pos", list(DoubleTag.valueOf(1.25), DoubleTag.valueOf(0), DoubleTag.valueOf(0.5)));
        e.put("nbt", compound("id", "minecraft:cow"));
        root.put("entities", list(e));

        Schematic s = SchematicFormatRegistry.read(write(root, "barrel.nbt"));
        assertSize(s, 2, 2, 1);
        assertEquals(1, s.blockCount());
        assertEquals(BlockStateRef.parse("barrel[facing=up]"), s.blocks().get(1, 1, 0));
        assertEquals("minecraft:barrel", s.blockEntities().getFirst().nbt().getString("id").orElseThrow());
        assertEquals(1.25, s.entities().getFirst().x());
    }

    @Test
    void classicSchematicWithColouredWool() throws IOException {
        // Legacy layout: Blocks holds numeric ids and Data their values, paired by index along x;
        // the assertions below give the state each pair is expected to become.
        CompoundTag root = new CompoundTag();
        size(root, 3, 1, 1);
        root.putString("Materials", "Alpha");
        root.putByteArray("Blocks", new byte[] {35, 35, 54});
        root.putByteArray("Data", new byte[] {14, 0, 2});
        // The capitalised legacy id "Chest" at 2,0,0 still comes back as the first block entity at
        // x 2.
        CompoundTag chest = compound("id", "Chest");
        chest.putInt("x", 2);
        chest.putInt("y", 0);
        chest.putInt("z", 0);
        root.put("TileEntities", list(chest));
        CompoundTag cow = compound("id", "Cow");
        cow.put("Pos", list(DoubleTag.valueOf(0.5), DoubleTag.valueOf(1), DoubleTag.valueOf(0.5)));
        root.put("Entities", list(cow));

        Schematic s = SchematicFormatRegistry.read(write(root, "wool.schematic"));
        assertSize(s, 3, 1, 1);
        assertEquals("minecraft:red_wool", s.blocks().get(0, 0, 0).id());
        assertEquals("minecraft:white_wool", s.blocks().get(1, 0, 0).id());
        assertEquals("minecraft:chest", s.blocks().get(2, 0, 0).id());
        assertEquals(2, s.blockEntities().getFirst().x());
        assertEquals(1, s.entities().size());
    }

    @Test
    void classicSchematicKeepsFacingAndHalves() throws IOException {
        // Six legacy blocks whose data values carry facing, half, open and hinge; each expected
        // string lists only the properties the reader should produce, so the upper door half has
        // just half and hinge.
        CompoundTag root = new CompoundTag();
        size(root, 6, 1, 1);
        root.putString("Materials", "Alpha");
        root.putByteArray("Blocks", new byte[] {53, 53, 50, 50, 64, 64});
        root.putByteArray("Data", new byte[] {1, 6, 1, 4, 0, 9});

        Schematic s = SchematicFormatRegistry.read(write(root, "facing.schematic"));
        String[] want = {
            "oak_stairs[facing=west,half=bottom]", "oak_stairs[facing=south,half=top]",
            "wall_torch[facing=east]", "wall_torch[facing=north]",
            "oak_door[facing=east,half=lower,open=false]", "oak_door[half=upper,hinge=right]"};
        for (int x = 0; x < want.length; x++) assertEquals(BlockStateRef.parse(want[x]), s.blocks().get(x, 0, 0));
    }

    @Test
    void axiomBlueprint() throws IOException {
        CompoundTag header = compound("Name", "Tower");
        header.putString("Author", "Bo");
        CompoundTag states = new CompoundTag();
        states.put("palette", list(compound("Name", "minecraft:air"), compound("Name", "minecraft:glass")));
        // 64 longs at one bit per entry hold 4096 entries, one full 16×16×16 region, which is why
        // the expected size is 16 on every axis.
        long[] data = new long[64]; // 1 bit per entry: 64 per long
        data[0] = 0b10L; // j = 1 -> x=1, y=0, z=0
        states.putLongArray("data", data);
        CompoundTag region = new CompoundTag();
        region.put("BlockStates", states);
        // An X of -1 starts this region's 16 blocks at x -16, so the block entity's x of -15 is
        // expected at schematic x 1, the cell the glass occupies.
        region.putInt("X", -1);
        region.putInt("Y", 0);
        region.putInt("Z", 0);
        CompoundTag be = compound("id", "minecraft:beacon");
        be.putInt("x", -15);
        be.putInt("y", 0);
        be.putInt("z", 0);
        CompoundTag blocks = new CompoundTag();
        blocks.put("BlockRegion", list(region));
        blocks.put("BlockEntities", list(be));

        // The file is a four-byte magic number followed by three length-prefixed chunks: the
        // header as plain NBT, an opaque chunk the reader has to skip by its length, and the block
        // data as gzip NBT.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(0x0AE5BB36);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        NbtIo.write(header, new DataOutputStream(plain));
        sized(out, plain.toByteArray());
        sized(out, new byte[] {1, 2, 3});
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        NbtIo.writeCompressed(blocks, gz);
        sized(out, gz.toByteArray());
        // The .dat name matches none of the other layouts, so the file has to be recognised by its
        // content.
        Path path = dir.resolve("tower.dat");
        Files.write(path, file.toByteArray());

        Schematic s = SchematicFormatRegistry.read(path);
        assertSize(s, 16, 16, 16);
        assertEquals(1, s.blockCount());
        assertEquals("minecraft:glass", s.blocks().get(1, 0, 0).id());
        assertEquals(1, s.blockEntities().getFirst().x());
        assertEquals("Tower", s.name);
        assertEquals("Bo", s.author);
    }

    @Test
    void unknownAndTruncatedFilesFail() throws IOException {
        // The sniffer finds no layout in plain text, and read turns that into an IOException.
        assertNull(SchematicSniffer.extensionOf("plain text".getBytes()));
        Path text = dir.resolve("notes.txt");
        Files.writeString(text, "plain text");
        assertThrows(IOException.class, () -> SchematicFormatRegistry.read(text));

        CompoundTag root = new CompoundTag();
        root.put("size", list(IntTag.valueOf(1), IntTag.valueOf(1), IntTag.valueOf(1)));
        root.put("palette", list(compound("Name", "minecraft:stone")));
        byte[] whole = Files.readAllBytes(write(root, "whole.nbt"));
        Path cut = dir.resolve("cut.nbt");
        // The first half of a valid gzip file must fail with an IOException as well.
        Files.write(cut, Arrays.copyOf(whole, whole.length / 2));
        assertThrows(IOException.class, () -> SchematicFormatRegistry.read(cut));
    }

    private static void sized(DataOutputStream out, byte[] chunk) throws IOException {
        // The length goes first as a four-byte big-endian int, as DataOutputStream writes it,
        // followed by the bytes themselves.
        out.writeInt(chunk.length);
        out.write(chunk);
    }

    /**
     * Writes the tree gzip-compressed into the per-test directory under the given name and returns
     * the path for the registry to read.
     */
    private Path write(CompoundTag root, String name) throws IOException {
        Path p = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(p)) {
            NbtIo.writeCompressed(root, out);
        }
        return p;
    }

    /** The Width, Height and Length shorts that Sponge and classic files share. */
    private static void size(CompoundTag tag, int w, int h, int l) {
        // Each value is cast to short, which holds sizes up to 32767; the sizes here are far
        // smaller.
        tag.putShort("Width", (short) w);
        tag.putShort("Height", (short) h);
        tag.putShort("Length", (short) l);
    }

    /**
     * A compound with a single string entry, used for ids, names and single properties.
     */
    private static CompoundTag compound(String key, String value) {
        CompoundTag t = new CompoundTag();
        t.put(key, StringTag.valueOf(value));
        return t;
    }

    private static ListTag list(Tag... tags) {
        // Adds the tags in the given order, which matters for positions and palette indices; every
        // list here holds one tag type, including the nested palettes list.
        ListTag l = new ListTag();
        for (Tag t : tags) l.add(t);
        return l;
    }

    private static void assertSize(Schematic s, int w, int h, int l) {
        assertEquals(w, s.width());
        assertEquals(h, s.height());
        assertEquals(l, s.length());
    }
}
