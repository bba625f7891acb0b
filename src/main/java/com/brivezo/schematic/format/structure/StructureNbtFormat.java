/*
 * Turns a gzipped vanilla structure file into a Schematic. It reads the size list, builds an
 * index-ordered palette of block states, and then places the sparse block list by palette index.
 * Each block's nbt compound is attached as block-entity data, and entities that carry both a
 * position and nbt are added. Block positions are used directly as schematic coordinates, and
 * entries that are malformed or fall outside the box are skipped rather than failing the read.
 */
package com.brivezo.schematic.format.structure;

import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Vanilla structure block ({@code .nbt}) reader: gzipped NBT with a {@code size} list, a
 * {@code palette} (or the first of {@code palettes}), sparse {@code blocks} with a palette
 * {@code state} and optional block-entity {@code nbt}, and {@code entities}.
 *
 * <p>Read-only: {@link #write} is unsupported.
 */
public class StructureNbtFormat implements SchematicFormat {

    @Override
    public String id() {
        return "structure";
    }

    @Override
    public boolean matches(String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(".nbt");
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public Schematic read(InputStream in) throws IOException {
        CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        // The size list is required. Missing entries read as 0 and are rejected by the check
        // below.
        ListTag size = root.getList("size").orElseThrow(() -> new IOException("Not a structure: missing size"));
        int width = size.getInt(0).orElse(0), height = size.getInt(1).orElse(0), length = size.getInt(2).orElse(0);
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("Not a structure: bad size " + width + "x" + height + "x" + length);
        }
        // Structures with random variants keep several palettes; the first one is used.
        ListTag paletteTag = root.getList("palette").orElse(null);
        if (paletteTag == null) {
            ListTag palettes = root.getList("palettes").orElse(new ListTag());
            // Only used when there is no single palette; if palettes is empty or its first element
            // is not a list, the throw below follows.
            if (!palettes.isEmpty() && palettes.get(0) instanceof ListTag first) paletteTag = first;
        }
        if (paletteTag == null) throw new IOException("Structure has no palette");
        List<BlockStateRef> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            // A malformed entry becomes an empty compound, and so air, instead of being skipped,
            // which keeps every later index pointing at its own state.
            CompoundTag entry = paletteTag.getCompound(i).orElse(new CompoundTag());
            // Properties are kept sorted by key; values that are not strings are dropped.
            Map<String, String> props = new TreeMap<>();
            entry.getCompound("Properties").ifPresent(p -> {
                for (String key : p.keySet()) p.getString(key).ifPresent(v -> props.put(key, v));
            });
            palette.add(new BlockStateRef(entry.getString("Name").orElse("minecraft:air"), props));
        }

        Schematic schem = new Schematic(width, height, length);
        ListTag blocks = root.getList("blocks").orElse(new ListTag());
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i).orElse(null);
            if (b == null) continue;
            ListTag pos = b.getList("pos").orElse(new ListTag());
            int state = b.getInt("state").orElse(-1);
            // Blocks are skipped when they have fewer than three coordinates, no state (read as
            // -1), or a state beyond the palette.
            if (pos.size() < 3 || state < 0 || state >= palette.size()) continue;
            int x = pos.getInt(0).orElse(0), y = pos.getInt(1).orElse(0), z = pos.getInt(2).orElse(0);
            if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= length) continue;
            BlockStateRef ref = palette.get(state);
            // Air is not written into the grid, but an air entry's nbt is still recorded as a
            // block entity below.
            if (!ref.isAir()) schem.blocks().set(x, y, z, ref);
            // The copy keeps the schematic from holding tags that belong to the parsed root.
            b.getCompound("nbt").ifPresent(nbt -> schem.blockEntities().add(new BlockEntityData(x, y, z, nbt.copy())));
        }

        ListTag entities = root.getList("entities").orElse(new ListTag());
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag e = entities.getCompound(i).orElse(null);
            if (e == null) continue;
            ListTag pos = e.getList("pos").orElse(new ListTag());
            CompoundTag nbt = e.getCompound("nbt").orElse(null);
            // Both pos and nbt are needed. Rotation comes from inside nbt, and missing angles
            // default to 0.
            if (pos.size() < 3 || nbt == null) continue;
            ListTag rot = nbt.getList("Rotation").orElse(new ListTag());
            schem.entities().add(new EntityData(pos.getDouble(0).orElse(0.0), pos.getDouble(1).orElse(0.0),
                    pos.getDouble(2).orElse(0.0), rot.getFloat(0).orElse(0f), rot.getFloat(1).orElse(0f), nbt.copy()));
        }
        return schem;
    }

    @Override
    public void write(Schematic schematic, OutputStream out) {
        throw new UnsupportedOperationException("Structure .nbt export not implemented; export is Litematica");
    }
}
