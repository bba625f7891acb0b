/*
 * Turns a gzipped Sponge schematic into a Schematic. It first reads the three sizes, then decodes
 * one palette index per cell into block states. It then rebuilds block entities and entities from
 * their list entries, and last copies the optional metadata. The stream read and the static read
 * share one path: the stream is decompressed into a root tag and handed to the static method. That
 * method is public, so a root that has already been parsed can be read without parsing it again.
 * Every structural problem is reported as an IOException rather than a partial schematic.
 */
package com.brivezo.schematic.format.sponge;

import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Sponge schematic ({@code .schem}) reader, versions 1 to 3: gzipped NBT with a string-keyed
 * {@code Palette} and a varint {@code BlockData} array ({@code index = (y * length + z) * width + x}).
 * Version 3 sits inside a {@code Schematic} wrapper and moves the palette and data into a
 * {@code Blocks} compound. Block entities and entities are flattened so their data carries a
 * lower-case {@code id}, the way Buildprint reads them everywhere else.
 *
 * <p>Read-only: {@link #write} is unsupported.
 */
public class SpongeSchematicFormat implements SchematicFormat {

    @Override
    public String id() {
        return "sponge";
    }

    @Override
    public boolean matches(String fileName) {
        // Matching looks only at the extension, ignoring case; the content is not checked until
        // read is called.
        return fileName.toLowerCase(Locale.ROOT).endsWith(".schem");
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public Schematic read(InputStream in) throws IOException {
        // unlimitedHeap sets no size limit on the decompressed tag tree, so a large file is read
        // in full before any checks run.
        return read(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
    }

    /** Whether the root holds Sponge data: a v3 {@code Schematic} wrapper, or a v1/v2 palette + data. */
    public static boolean looksLikeSponge(CompoundTag root) {
        // Without a Schematic wrapper, orElse hands back the root itself, so v1/v2 and v3 pass
        // through the same checks. A Blocks compound alone marks v3, while older versions need
        // both Palette and BlockData.
        CompoundTag s = root.getCompound("Schematic").orElse(root);
        return s.getCompound("Blocks").isPresent()
                || (s.getCompound("Palette").isPresent() && s.getByteArray("BlockData").isPresent());
    }

    public static Schematic read(CompoundTag root) throws IOException {
        CompoundTag s = root.getCompound("Schematic").orElse(root);
        // Sizes are stored as signed shorts, and & 0xFFFF reads them unsigned, so a stored -1
        // becomes 65535. A missing size becomes 0 and fails the check below.
        int width = s.getShort("Width").orElse((short) 0) & 0xFFFF;
        int height = s.getShort("Height").orElse((short) 0) & 0xFFFF;
        int length = s.getShort("Length").orElse((short) 0) & 0xFFFF;
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("Not a .schem: bad size " + width + "x" + height + "x" + length);
        }
        // v3 keeps palette, data and block entities in "Blocks"; v1/v2 keep them at the top.
        CompoundTag blocks = s.getCompound("Blocks").orElse(s);
        // orElse returns s itself when Blocks is absent, so this reference comparison tells v3
        // from older files and picks the data key.
        boolean v3 = blocks != s;
        CompoundTag paletteTag = blocks.getCompound("Palette")
                .orElseThrow(() -> new IOException(".schem missing Palette"));
        byte[] data = blocks.getByteArray(v3 ? "Data" : "BlockData")
                .orElseThrow(() -> new IOException(".schem missing block data"));

        // Maps index to state. Palette values that are not ints are skipped, and if two keys share
        // an index, whichever key the keySet yields last wins.
        Map<Integer, BlockStateRef> palette = new HashMap<>();
        for (String key : paletteTag.keySet()) {
            paletteTag.getInt(key).ifPresent(i -> palette.put(i, BlockStateRef.parse(key)));
        }

        Schematic schem = new Schematic(width, height, length);
        // Done in long because 65535 cubed overflows an int.
        long volume = (long) width * height * length;
        int pos = 0;
        // Exactly volume varints are read, and any bytes left over after the last cell are
        // ignored.
        for (long i = 0; i < volume; i++) {
            // Each index is an unsigned LEB128 varint.
            int value = 0, shift = 0;
            while (true) {
                if (pos >= data.length) throw new IOException(".schem block data truncated");
                byte b = data[pos++];
                // Seven bits at a time, lowest group first: the bytes 0xAC 0x02 give 0x2C | (2 <<
                // 7) = 44 + 256 = 300.
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
                // The shift passes 28 only when a fifth byte still has its continuation bit set,
                // so a varint may be at most five bytes long.
                if (shift > 28) throw new IOException(".schem varint too long");
            }
            // An index missing from the palette counts as air, and air cells are left unset rather
            // than written.
            BlockStateRef ref = palette.getOrDefault(value, BlockStateRef.AIR);
            if (ref.isAir()) continue;
            // This inverts the index formula: with width 2 and length 3, i = 7 gives x = 1, z = 3
            // % 3 = 0 and y = 7 / 6 = 1, and (1 * 3 + 0) * 2 + 1 is 7 again.
            int x = (int) (i % width);
            int z = (int) ((i / width) % length);
            int y = (int) (i / ((long) width * length));
            schem.blocks().set(x, y, z, ref);
        }

        // BlockEntities is looked up where the palette was found, inside Blocks for v3 and at the
        // top level otherwise; v1's TileEntities is the fallback.
        ListTag blockEntities = blocks.getList("BlockEntities")
                .or(() -> s.getList("TileEntities")).orElse(new ListTag());
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag be = blockEntities.getCompound(i).orElse(null);
            if (be == null) continue;
            int[] p = be.getIntArray("Pos").orElse(null);
            // Entries without a three-int Pos, or whose Pos lies outside the box, are dropped
            // silently.
            if (p == null || p.length < 3) continue;
            if (p[0] < 0 || p[0] >= width || p[1] < 0 || p[1] >= height || p[2] < 0 || p[2] >= length) continue;
            CompoundTag nbt = flatten(be);
            // The Pos that flatten copied in is replaced by separate x, y and z ints.
            nbt.remove("Pos");
            nbt.putInt("x", p[0]);
            nbt.putInt("y", p[1]);
            nbt.putInt("z", p[2]);
            schem.blockEntities().add(new BlockEntityData(p[0], p[1], p[2], nbt));
        }

        // Entities always live on s, even in v3, never inside Blocks.
        ListTag entities = s.getList("Entities").orElse(new ListTag());
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag e = entities.getCompound(i).orElse(null);
            if (e == null) continue;
            ListTag posList = e.getList("Pos").orElse(new ListTag());
            // An entity needs three Pos values. Rotation is read from the flattened data, and
            // missing angles default to 0.
            if (posList.size() < 3) continue;
            CompoundTag nbt = flatten(e);
            ListTag rot = nbt.getList("Rotation").orElse(new ListTag());
            schem.entities().add(new EntityData(
                    posList.getDouble(0).orElse(0.0), posList.getDouble(1).orElse(0.0), posList.getDouble(2).orElse(0.0),
                    rot.getFloat(0).orElse(0f), rot.getFloat(1).orElse(0f), nbt));
        }

        // Fields stay untouched when there is no Metadata. With Metadata present, a missing Name
        // or Author becomes "", but created is set only when Date exists.
        s.getCompound("Metadata").ifPresent(meta -> {
            schem.name = meta.getString("Name").orElse("");
            schem.author = meta.getString("Author").orElse("");
            meta.getLong("Date").ifPresent(d -> schem.created = d);
        });
        return schem;
    }

    /** The entry's data with its {@code Id} as a lower-case {@code id}; v3's {@code Data} is lifted up. */
    private static CompoundTag flatten(CompoundTag entry) {
        // Copies are taken, so the schematic never shares tags with the parsed root. A v3 entry's
        // Data compound becomes the result; otherwise the entry itself is copied.
        CompoundTag nbt = entry.getCompound("Data").map(CompoundTag::copy).orElseGet(entry::copy);
        String id = entry.getString("Id").or(() -> entry.getString("id")).orElse("");
        nbt.remove("Id");
        // An empty id is not written, so an entry that has neither Id nor id comes out with no id
        // key.
        if (!id.isEmpty()) nbt.putString("id", id);
        // v3 keeps Pos beside Data rather than in it, so it is copied back in; for older entries
        // this only overwrites Pos with an equal copy.
        entry.getList("Pos").ifPresent(p -> nbt.put("Pos", p.copy()));
        return nbt;
    }

    @Override
    public void write(Schematic schematic, OutputStream out) {
        throw new UnsupportedOperationException("Sponge .schem export not implemented; export is Litematica");
    }
}
