/*
 * Decodes a gzip-compressed NBT compound into a Schematic. A root that passes the Sponge check is
 * handed over whole. Otherwise read checks the three dimensions, turns each Blocks index into an
 * id and meta, and resolves them through LegacyBlockTable. It places every non-air result at its
 * x, y, z, then appends block entities and entities. canWrite returns false and write always
 * throws.
 */
package com.brivezo.schematic.format.classic;

import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.format.sponge.SpongeSchematicFormat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Classic {@code .schematic} reader. Reads {@code Blocks} + the {@code AddBlocks}/{@code Add}
 * extension, the legacy {@code Data} nibble, block entities and entities. Files that look
 * like the Sponge layout are handed to {@link SpongeSchematicFormat}; otherwise blocks are
 * decoded with {@link LegacyBlockTable}.
 *
 * <p>Read-only: {@link #write} is unsupported.
 */
public class ClassicSchematicFormat implements SchematicFormat {

    @Override
    public String id() {
        return "classic";
    }

    @Override
    public boolean matches(String fileName) {
        // Matches by extension only; Locale.ROOT keeps the case folding independent of the default
        // locale.
        return fileName.toLowerCase(Locale.ROOT).endsWith(".schematic");
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public Schematic read(InputStream in) throws IOException {
        // unlimitedHeap places no size cap on the decoded tree.
        CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        if (SpongeSchematicFormat.looksLikeSponge(root)) {
            return SpongeSchematicFormat.read(root);
        }
        // Masking with 0xFFFF reads the short as unsigned, so a stored -1 becomes 65535; a missing
        // tag defaults to 0 and is rejected below.
        int width = (root.getShort("Width").orElse((short) 0)) & 0xFFFF;
        int height = (root.getShort("Height").orElse((short) 0)) & 0xFFFF;
        int length = (root.getShort("Length").orElse((short) 0)) & 0xFFFF;
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("Not a .schematic: bad size " + width + "x" + height + "x" + length);
        }

        byte[] blocks = root.getByteArray("Blocks")
            .orElseThrow(() -> new IOException(".schematic missing Blocks"));
        // Without Data every meta is 0; a Data array shorter than Blocks is also tolerated by the
        // bounds check on meta.
        byte[] data = root.getByteArray("Data").orElse(new byte[blocks.length]);
        // High id nibbles come from "AddBlocks", or "Add" if that is absent.
        byte[] add = root.getByteArray("AddBlocks").or(() -> root.getByteArray("Add")).orElse(null);

        Schematic schem = new Schematic(width, height, length);
        // Computed in long because 65535 cubed overflows int.
        long volume = (long) width * height * length;

        // Stops at whichever is shorter, so surplus Blocks bytes are ignored and cells with no
        // byte stay unset.
        for (int i = 0; i < blocks.length && i < volume; i++) {
            int id = blocks[i] & 0xFF;
            if (add != null && (i >> 1) < add.length) {
                // Each Add byte holds two entries: even indices take the low nibble, odd ones the
                // high nibble. For i=5 with add[2] high nibble 3 and Blocks byte 10, id = 3*256+10
                // = 778, so ids span 0-4095.
                int nibble = (i & 1) == 0 ? (add[i >> 1] & 0x0F) : ((add[i >> 1] & 0xF0) >> 4);
                id |= nibble << 8;
            }
            // Only the low four bits of a Data byte count as meta.
            int meta = (i < data.length ? data[i] : 0) & 0x0F;
            BlockStateRef ref = LegacyBlockTable.resolve(id, meta);
            if (ref.isAir()) {
                continue; // air is not set
            }
            // .schematic index order: index = (y * length + z) * width + x
            int x = i % width;
            int z = (i / width) % length;
            // The divisor is widened to long because width*length can exceed int.
            int y = (int) (i / ((long) width * length));
            schem.blocks().set(x, y, z, ref);
        }

        readTileEntities(schem, root.getList("TileEntities").orElse(new ListTag()), width, height, length);
        readEntities(schem, root.getList("Entities").orElse(new ListTag()));
        return schem;
    }

    /**
     * Keeps only compounds whose x, y, z fall inside the bounds; missing coordinates default to 0.
     * It stores a copy of the whole compound, coordinate keys included.
     */
    private static void readTileEntities(Schematic schem, ListTag list, int w, int h, int l) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag be = list.getCompound(i).orElse(null);
            if (be == null) continue;
            int x = be.getInt("x").orElse(0);
            int y = be.getInt("y").orElse(0);
            int z = be.getInt("z").orElse(0);
            if (x < 0 || x >= w || y < 0 || y >= h || z < 0 || z >= l) continue;
            schem.blockEntities().add(new BlockEntityData(x, y, z, be.copy()));
        }
    }

    /**
     * An entity needs at least three Pos values and is not bounds-checked, unlike block entities;
     * missing rotation values become 0.
     */
    private static void readEntities(Schematic schem, ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i).orElse(null);
            if (e == null) continue;
            ListTag pos = e.getList("Pos").orElse(new ListTag());
            if (pos.size() < 3) continue;
            double x = pos.getDouble(0).orElse(0.0);
            double y = pos.getDouble(1).orElse(0.0);
            double z = pos.getDouble(2).orElse(0.0);
            ListTag rot = e.getList("Rotation").orElse(new ListTag());
            float yaw = rot.size() >= 1 ? rot.getFloat(0).orElse(0.0f) : 0.0f;
            float pitch = rot.size() >= 2 ? rot.getFloat(1).orElse(0.0f) : 0.0f;
            schem.entities().add(new EntityData(x, y, z, yaw, pitch, e.copy()));
        }
    }

    @Override
    public void write(Schematic schematic, OutputStream out) {
        throw new UnsupportedOperationException("Classic .schematic export not implemented; export is Litematica");
    }
}
