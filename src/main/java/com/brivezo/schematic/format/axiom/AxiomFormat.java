/*
 * Reads an Axiom blueprint stream in a fixed order: it checks the 4-byte magic, parses the plain
 * NBT header, discards the second length-prefixed chunk, then inflates the gzipped block payload.
 * read() scans every BlockRegion anchor first to size a dense Schematic over the bounding box of
 * 16-block sections. A second pass places each region's palette-indexed blocks, and block entities
 * and entities follow, all shifted by the lowest anchor times 16. Every chunk read goes through
 * readSizedBytes on one shared DataInputStream, so the chunks must be consumed in file order.
 */
package com.brivezo.schematic.format.axiom;

import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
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
 * Axiom blueprint ({@code .bp}) reader: a 4-byte magic {@code 0x0AE5BB36}
 * followed by length-prefixed chunks. Each {@code BlockRegion} stores its own
 * 16-aligned section anchor and a bit-packed block index array, with section
 * index {@code j = y*256 + z*16 + x}. We re-anchor to (0,0,0) and emit a dense
 * {@link Schematic}.
 *
 * Read-only: {@link #canWrite()} is false. The snapshot chunk is ignored
 * (latest state only).
 */
public class AxiomFormat implements SchematicFormat {
    /**
     * Same value as the sniffer's constant, so a stream the sniffer dispatches here as "bp" also
     * passes the magic check in read().
     */
    private static final int MAGIC = 0x0AE5BB36;
    private static final int SECTION = 16;
    /**
     * 16 × 16 × 16 cells; each region's block array is walked over exactly this many indices.
     */
    private static final int SECTION_VOLUME = 4096;

    @Override public String id() { return "axiom"; }

    @Override
    public boolean matches(String fileName) {
        // Case-insensitive, so "House.BP" matches too.
        return fileName.toLowerCase(Locale.ROOT).endsWith(".bp");
    }

    @Override public boolean canWrite() { return false; }

    @Override
    public Schematic read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);

        // Read big-endian; a stream shorter than 4 bytes fails here with an EOFException.
        int magic = din.readInt();
        if (magic != MAGIC) {
            throw new IOException("Not an Axiom blueprint: bad magic 0x" + Integer.toHexString(magic));
        }

        // First chunk is the header; plain big-endian NBT.
        CompoundTag header = readSizedNbt(din, false);
        // Second chunk is skipped (latest state only) but consumed to reach the third.
        skipSized(din);
        // Third chunk is the gzipped block payload, all in one root NBT.
        CompoundTag blockRoot = readSizedNbt(din, true);

        // A missing list defaults to an empty one, so a missing list and an empty list are both
        // rejected.
        ListTag regions = blockRoot.getList("BlockRegion").orElse(new ListTag());
        if (regions.isEmpty()) {
            throw new IOException("Axiom blueprint has no BlockRegion data");
        }

        // Region anchors are 16-aligned: region N spans [N*16, N*16+16).
        int minSX = Integer.MAX_VALUE, minSY = Integer.MAX_VALUE, minSZ = Integer.MAX_VALUE;
        int maxSX = Integer.MIN_VALUE, maxSY = Integer.MIN_VALUE, maxSZ = Integer.MIN_VALUE;
        for (int i = 0; i < regions.size(); i++) {
            // Non-compound entries are skipped, and a missing X, Y or Z counts as section 0.
            CompoundTag r = regions.getCompound(i).orElse(null);
            if (r == null) continue;
            int sx = r.getInt("X").orElse(0), sy = r.getInt("Y").orElse(0), sz = r.getInt("Z").orElse(0);
            minSX = Math.min(minSX, sx); maxSX = Math.max(maxSX, sx);
            minSY = Math.min(minSY, sy); maxSY = Math.max(maxSY, sy);
            minSZ = Math.min(minSZ, sz); maxSZ = Math.max(maxSZ, sz);
        }
        // Still reachable when every list entry was skipped, leaving the minimums at MAX_VALUE.
        if (minSX > maxSX || minSY > maxSY || minSZ > maxSZ) {
            throw new IOException("Axiom blueprint has no BlockRegion data");
        }
        // Anchors are section coordinates, so the span is the section count times 16, computed in
        // long to avoid overflow: anchors 0 and 2 give 3 × 16 = 48 blocks.
        long spanX = ((long) maxSX - minSX + 1) * SECTION;
        long spanY = ((long) maxSY - minSY + 1) * SECTION;
        long spanZ = ((long) maxSZ - minSZ + 1) * SECTION;
        // Checks that spanX × spanY × spanZ fits an int without multiplying; each span is at least
        // 16, so the divisions never divide by zero.
        if (spanX > Integer.MAX_VALUE / spanY / spanZ) {
            throw new IOException("Axiom blueprint region extent too large: "
                    + spanX + "x" + spanY + "x" + spanZ);
        }
        int width = (int) spanX;
        int height = (int) spanY;
        int length = (int) spanZ;

        // The footprint always covers whole sections, so every dimension is a multiple of 16.
        Schematic schem = new Schematic(width, height, length);
        schem.name = header.getString("Name").orElse("");
        schem.author = header.getString("Author").orElse("");
        readTags(schem, header);

        // Base in block coordinates: a lowest anchor X of -2 gives baseX = -32.
        int baseX = minSX * SECTION;
        int baseY = minSY * SECTION;
        int baseZ = minSZ * SECTION;

        for (int i = 0; i < regions.size(); i++) {
            CompoundTag r = regions.getCompound(i).orElse(null);
            if (r == null) continue;
            CompoundTag states = r.getCompound("BlockStates").orElse(null);
            if (states == null) continue;
            List<BlockStateRef> palette = readPalette(states.getList("palette").orElse(new ListTag()));
            // A region with no palette places nothing.
            if (palette.isEmpty()) continue;
            long[] data = states.getLongArray("data").orElse(new long[0]);
            // Local offset of this region: anchor X -1 with baseX -32 gives -16 + 32 = 16.
            int ox = r.getInt("X").orElse(0) * SECTION - baseX;
            int oy = r.getInt("Y").orElse(0) * SECTION - baseY;
            int oz = r.getInt("Z").orElse(0) * SECTION - baseZ;
            placeSection(schem, palette, data, ox, oy, oz);
        }

        readBlockEntities(schem, blockRoot.getList("BlockEntities").orElse(new ListTag()),
                baseX, baseY, baseZ, width, height, length);
        readEntities(schem, blockRoot.getList("Entities").orElse(new ListTag()), baseX, baseY, baseZ);
        return schem;
    }

    private static void readTags(Schematic schem, CompoundTag header) {
        ListTag tags = header.getList("Tags").orElse(new ListTag());
        for (int i = 0; i < tags.size(); i++) {
            // Non-string entries read as "" and, like blank strings, are dropped.
            String tag = tags.getString(i).orElse("");
            if (!tag.isBlank()) schem.tags.add(tag);
        }
    }

    private static void readBlockEntities(Schematic schem, ListTag list, int baseX, int baseY, int baseZ,
                                          int w, int h, int l) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag be = list.getCompound(i).orElse(null);
            if (be == null) continue;
            // A missing coordinate defaults to MIN_VALUE so the bounds check below rejects it;
            // with a positive base the subtraction wraps to a large positive value, which still
            // exceeds any ordinary width.
            int x = be.getInt("x").orElse(Integer.MIN_VALUE) - baseX;
            int y = be.getInt("y").orElse(Integer.MIN_VALUE) - baseY;
            int z = be.getInt("z").orElse(Integer.MIN_VALUE) - baseZ;
            // Inside the footprint, and carries an actual block-entity id—so bare
            // {x,y,z} entries (no id) are ignored rather than phantom comparisons.
            if (x < 0 || x >= w || y < 0 || y >= h || z < 0 || z >= l) continue;
            // Accepts either "id" or "Id" as the block-entity id key.
            if (be.getString("id").or(() -> be.getString("Id")).orElse("").isEmpty()) continue;
            // The copied tag keeps its world-absolute x/y/z keys; only the record's coordinates
            // are rebased.
            schem.blockEntities().add(new BlockEntityData(x, y, z, be.copy()));
        }
    }

    private static void readEntities(Schematic schem, ListTag list, int baseX, int baseY, int baseZ) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i).orElse(null);
            if (e == null) continue;
            ListTag posList = e.getList("Pos").orElse(new ListTag());
            // Entries need three Pos values and an id; unlike block entities, entity positions are
            // not bounds-checked.
            if (posList.size() < 3) continue;
            if (e.getString("id").or(() -> e.getString("Id")).orElse("").isEmpty()) continue;
            // Entities are world-absolute; rebase to the normalized frame.
            double x = posList.getDouble(0).orElse(0.0) - baseX;
            double y = posList.getDouble(1).orElse(0.0) - baseY;
            double z = posList.getDouble(2).orElse(0.0) - baseZ;
            ListTag rot = e.getList("Rotation").orElse(new ListTag());
            // Yaw and pitch default to 0 when Rotation is short or missing.
            float yaw = rot.size() >= 1 ? rot.getFloat(0).orElse(0f) : 0f;
            float pitch = rot.size() >= 2 ? rot.getFloat(1).orElse(0f) : 0f;
            schem.entities().add(new EntityData(x, y, z, yaw, pitch, e.copy()));
        }
    }

    private static void placeSection(Schematic schem, List<BlockStateRef> palette, long[] data, int ox, int oy, int oz) {
        // A single-entry palette or an empty data array means the whole section is one state; air
        // sections are not written at all.
        if (palette.size() == 1 || data.length == 0) {
            BlockStateRef only = palette.get(0);
            if (only.isAir()) return;
            for (int j = 0; j < SECTION_VOLUME; j++) {
                // Index layout j = y*256 + z*16 + x: j = 273 decodes to x 1, y 1, z 1.
                schem.blocks().set(ox + (j & 0xF), oy + (j >> 8), oz + ((j >> 4) & 0xF), only);
            }
            return;
        }
        // Entries never straddle longs: 5 bits give 12 per long with the top 4 bits unused, so j =
        // 13 sits in long 1 at bit offset 5.
        int bits = bitsForData(palette.size(), data.length);
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1L;
        for (int j = 0; j < SECTION_VOLUME; j++) {
            int cell = j / perLong;
            // A data array shorter than the width implies ends the walk; the remaining cells stay
            // unwritten.
            if (cell >= data.length) break;
            int offset = (j % perLong) * bits;
            int idx = (int) ((data[cell] >>> offset) & mask);
            if (idx < 0 || idx >= palette.size()) continue;
            BlockStateRef ref = palette.get(idx);
            // Air cells are skipped, so they never overwrite a block already set at that position.
            if (ref.isAir()) continue;
            schem.blocks().set(ox + (j & 0xF), oy + (j >> 8), oz + ((j >> 4) & 0xF), ref);
        }
    }

    /**
     * Smallest bit width (1..32) whose bit-packed array is exactly {@code dataLen}
     * longs and addresses all {@code paletteSize} indices. The array length alone
     * under-determines the width (width N and N+1 can pack two palette-sized
     * arrays to the same length), so the lowest consistent width is taken.
     */
    private static int bitsForData(int paletteSize, int dataLen) {
        // Worked example for palette 5 and 342 longs: widths 1–4 need 64, 128, 196 and 256 longs;
        // width 5 packs 12 per long into ceil(4096/12) = 342, and 32 ≥ 5, so 5 is returned.
        for (int bits = 1; bits <= 32; bits++) {
            int perLong = 64 / bits;
            int longs = (SECTION_VOLUME + perLong - 1) / perLong;
            if (longs == dataLen && (1L << bits) >= paletteSize) return bits;
        }
        // Fallback for a malformed array: at least enough bits for the palette,
        // with a floor of 4.
        int needed = Math.max(1, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1)));
        return Math.max(4, needed);
    }

    private static List<BlockStateRef> readPalette(ListTag list) {
        List<BlockStateRef> palette = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i).orElse(null);
            // A non-compound entry still takes a slot as air so the later indices keep their
            // positions.
            if (entry == null) { palette.add(BlockStateRef.AIR); continue; }
            String name = entry.getString("Name").orElse("minecraft:air");
            // TreeMap keeps property keys sorted by name; non-string property values are dropped.
            Map<String, String> props = new TreeMap<>();
            entry.getCompound("Properties").ifPresent(p -> {
                for (String key : p.keySet()) {
                    p.getString(key).ifPresent(v -> props.put(key, v));
                }
            });
            palette.add(new BlockStateRef(name, props));
        }
        return palette;
    }

    /** Read one length-prefixed NBT chunk: 4-byte big-endian length, then the NBT. */
    private static CompoundTag readSizedNbt(DataInputStream din, boolean gzipped) throws IOException {
        // The gzipped flag chooses between inflating the bytes and reading them as plain NBT, and
        // either way parsing stays inside this chunk's bytes.
        byte[] bytes = readSizedBytes(din);
        if (gzipped) {
            return NbtIo.readCompressed(
                    new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
        }
        return NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes)),
                NbtAccounter.unlimitedHeap());
    }

    private static void skipSized(DataInputStream din) throws IOException {
        // The skipped chunk is still read into memory in full, so a truncated or negative length
        // fails here as well.
        readSizedBytes(din);
    }

    private static byte[] readSizedBytes(DataInputStream din) throws IOException {
        int len = din.readInt();
        // Rejected before readNBytes, which would otherwise throw IllegalArgumentException rather
        // than an IOException.
        if (len < 0) throw new IOException("Axiom blueprint: negative chunk length " + len);
        byte[] bytes = din.readNBytes(len);
        // readNBytes returns fewer bytes only when the stream ends early.
        if (bytes.length < len) {
            throw new EOFException("Axiom blueprint: chunk truncated, expected " + len + " bytes");
        }
        return bytes;
    }

    @Override
    public void write(Schematic schematic, OutputStream out) {
        throw new UnsupportedOperationException("Axiom export not implemented; export is Litematica");
    }
}
