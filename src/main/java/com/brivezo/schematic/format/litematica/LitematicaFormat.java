/*
 * Converts between Litematica schematic files (gzipped NBT) and the flat Schematic model in both
 * directions. Reading makes two passes. The first walks every named region to collect its palette,
 * packed block states, tile entities and entities while widening one world-space bounding box. The
 * second copies each region's non-air blocks, block entities and entities into a single Schematic
 * shifted by that box's minimum corner. Writing goes through buildRegionTag, which builds a
 * palette with air at index 0, packs indices into a LitematicaBitArray and attaches tile entities
 * and entities, while buildMetadata fills the shared Metadata compound; both sides use the same y,
 * z, x index order.
 */
package com.brivezo.schematic.format.litematica;

import com.brivezo.schematic.capture.CaptureRegion;
import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;

/**
 * Litematica ({@code .litematic}) v6: gzipped NBT with a {@code Regions} map
 * of named sub-regions plus aggregate {@code Metadata}. Every schematic read
 * is normalised into a single flat {@link Schematic} (all regions merged into
 * one world-space bounding box) so it can be pasted/previewed like any other
 * format. Writes a single region named {@code "Buildprint"}.
 */
public class LitematicaFormat implements SchematicFormat {

    /**
     * Stored as the root Version and MinecraftDataVersion by both write and writeRegions; read
     * never checks either value.
     */
    private static final int LITEMATIC_VERSION = 6;
    private static final int MINECRAFT_DATA_VERSION = 4903;
    /**
     * Key of the single region produced by write; writeRegions uses each CaptureRegion's own name
     * instead.
     */
    private static final String REGION_NAME = "Buildprint";

    @Override
    public String id() {
        return "litematica";
    }

    @Override
    public boolean matches(String fileName) {
        // Lowercasing with Locale.ROOT keeps the extension match independent of the default
        // locale, so ".LITEMATIC" also matches.
        return fileName.toLowerCase(Locale.ROOT).endsWith(".litematic");
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public Schematic read(InputStream in) throws IOException {
        // The whole gzipped root compound is loaded at once, with no size quota on the NBT
        // accounter.
        CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());

        // Only Regions is required; a missing Metadata compound just leaves the schematic's text
        // fields as the constructor set them.
        CompoundTag regions = root.getCompound("Regions")
                .orElseThrow(() -> new IOException("Not a litematic: missing Regions"));

        // First pass: compute the global world-space bounding box so every
        // region maps into one flat schematic regardless of how it was split.
        List<Region> parsed = new ArrayList<>();
        // Starting at the opposite extremes lets the first accepted region set the box outright.
        int gMinX = Integer.MAX_VALUE, gMinY = Integer.MAX_VALUE, gMinZ = Integer.MAX_VALUE;
        int gMaxX = Integer.MIN_VALUE, gMaxY = Integer.MIN_VALUE, gMaxZ = Integer.MIN_VALUE;

        for (String name : regions.keySet()) {
            CompoundTag region = regions.getCompound(name).orElse(null);
            // Region entries that are not compounds are skipped silently.
            if (region == null) continue;
            CompoundTag pos = region.getCompound("Position").orElse(new CompoundTag());
            CompoundTag size = region.getCompound("Size").orElse(new CompoundTag());

            int px = pos.getInt("x").orElse(0), py = pos.getInt("y").orElse(0), pz = pos.getInt("z").orElse(0);
            int sx = size.getInt("x").orElse(0), sy = size.getInt("y").orElse(0), sz = size.getInt("z").orElse(0);
            // A zero size on any axis means an empty region, dropped before it can affect the
            // bounding box.
            if (sx == 0 || sy == 0 || sz == 0) continue;

            // Size may be negative, meaning the region extends backwards from Position. Example:
            // px=10, sx=3 covers x 10..12, while px=10, sx=-3 gives minX=10-3+1=8 and maxX=10,
            // covering 8..10.
            int minX = sx > 0 ? px : px + sx + 1, maxX = sx > 0 ? px + sx - 1 : px;
            int minY = sy > 0 ? py : py + sy + 1, maxY = sy > 0 ? py + sy - 1 : py;
            int minZ = sz > 0 ? pz : pz + sz + 1, maxZ = sz > 0 ? pz + sz - 1 : pz;
            // The box grows even for regions rejected by the check below, so a region without
            // states or palette still enlarges the schematic while contributing no blocks.
            gMinX = Math.min(gMinX, minX); gMaxX = Math.max(gMaxX, maxX);
            gMinY = Math.min(gMinY, minY); gMaxY = Math.max(gMaxY, maxY);
            gMinZ = Math.min(gMinZ, minZ); gMaxZ = Math.max(gMaxZ, maxZ);

            List<BlockStateRef> palette = parsePalette(region.getList("BlockStatePalette").orElse(new ListTag()));
            long[] states = region.getLongArray("BlockStates").orElse(new long[0]);
            int absX = Math.abs(sx), absY = Math.abs(sy), absZ = Math.abs(sz);
            long volume = (long) absX * absY * absZ;
            // Without packed states or a palette the region cannot be decoded, so it is skipped.
            if (volume <= 0 || states.length == 0 || palette.isEmpty()) continue;

            // At least two bits per entry are used, matching the writer. Example: a 5-entry
            // palette needs bitsFor(5)=3 bits, while a 2-entry palette needs 1 but is read with 2.
            int bits = Math.max(2, bitsFor(palette.size()));
            LitematicaBitArray arr = new LitematicaBitArray(bits, (int) volume, states);

            ListTag tileEntities = region.getList("TileEntities").orElse(new ListTag());
            ListTag entities = region.getList("Entities").orElse(new ListTag());

            parsed.add(new Region(px, py, pz, sx, sy, sz, absX, absY, absZ, palette, arr, tileEntities, entities));
        }

        // If every region was skipped the box would still hold the starting extremes, so reading
        // fails here instead of sizing a schematic from them.
        if (parsed.isEmpty()) throw new IOException("Litematic has no usable regions");

        // Dimensions are inclusive spans. Example: regions covering x 0..3 and -2..1 give
        // gMinX=-2, gMaxX=3 and width 3-(-2)+1=6.
        Schematic schem = new Schematic(gMaxX - gMinX + 1, gMaxY - gMinY + 1, gMaxZ - gMinZ + 1);
        root.getCompound("Metadata").ifPresent(meta -> {
            schem.name = meta.getString("Name").orElse("");
            schem.author = meta.getString("Author").orElse("");
            schem.description = meta.getString("Description").orElse("");
            // created is only assigned when TimeCreated exists.
            meta.getLong("TimeCreated").ifPresent(t -> schem.created = t);
            ListTag tags = meta.getList("Tags").orElse(new ListTag());
            for (int i = 0; i < tags.size(); i++) {
                // Blank and non-string tag entries are dropped.
                tags.getString(i).filter(t -> !t.isBlank()).ifPresent(schem.tags::add);
            }
        });

        for (Region r : parsed) {
            // Recomputes the first pass's minimum corner so region-local offsets become world
            // coordinates.
            int rMinX = r.sx > 0 ? r.px : r.px + r.sx + 1;
            int rMinY = r.sy > 0 ? r.py : r.py + r.sy + 1;
            int rMinZ = r.sz > 0 ? r.pz : r.pz + r.sz + 1;

            for (int y = 0; y < r.absY; y++) {
                for (int z = 0; z < r.absZ; z++) {
                    for (int x = 0; x < r.absX; x++) {
                        // Entries are packed with x varying fastest, then z, then y. Example:
                        // absX=4, absZ=3, block (x=1, y=2, z=1) sits at 2*12+1*4+1=29.
                        int index = y * (r.absX * r.absZ) + z * r.absX + x;
                        BlockStateRef ref = r.palette.get(r.arr.getAt(index));
                        // Air is never written, so where regions overlap an air cell in a later
                        // region leaves an earlier region's block in place, while a later non-air
                        // block overwrites it.
                        if (ref.isAir()) continue;
                        // Subtracting the global minimum shifts every region into the schematic's
                        // 0-based space.
                        schem.blocks().set(rMinX + x - gMinX, rMinY + y - gMinY, rMinZ + z - gMinZ, ref);
                    }
                }
            }

            parseBlockEntities(schem, r, rMinX, rMinY, rMinZ, gMinX, gMinY, gMinZ);
            parseEntities(schem, r, rMinX, rMinY, rMinZ, gMinX, gMinY, gMinZ);
        }
        return schem;
    }

    /**
     * Tile entity x, y, z are region-local and are moved into schematic space the same way as
     * blocks. Entries without a string id are skipped, missing coordinates default to 0, and the
     * full compound, still holding its local coordinates, becomes the block entity's NBT.
     */
    private static void parseBlockEntities(Schematic schem, Region r,
                                           int rMinX, int rMinY, int rMinZ,
                                           int gMinX, int gMinY, int gMinZ) {
        for (int i = 0; i < r.tileEntities.size(); i++) {
            CompoundTag be = r.tileEntities.getCompound(i).orElse(null);
            if (be == null || be.getString("id").isEmpty()) continue;
            int lx = be.getInt("x").orElse(0), ly = be.getInt("y").orElse(0), lz = be.getInt("z").orElse(0);
            schem.blockEntities().add(new BlockEntityData(
                    rMinX + lx - gMinX, rMinY + ly - gMinY, rMinZ + lz - gMinZ, be));
        }
    }

    /**
     * Entity positions are doubles offset by the region's Position and then by the global minimum;
     * entries without a string id are skipped.
     */
    private static void parseEntities(Schematic schem, Region r,
                                      int rMinX, int rMinY, int rMinZ,
                                      int gMinX, int gMinY, int gMinZ) {
        for (int i = 0; i < r.entities.size(); i++) {
            CompoundTag e = r.entities.getCompound(i).orElse(null);
            if (e == null || e.getString("id").isEmpty()) continue;
            ListTag posList = e.getList("Pos").orElse(new ListTag());
            ListTag rotList = e.getList("Rotation").orElse(new ListTag());
            // Without all three Pos values the entity cannot be placed, so it is dropped.
            if (posList.size() < 3) continue;
            double px = posList.getDouble(0).orElse(0.0), py = posList.getDouble(1).orElse(0.0), pz = posList.getDouble(2).orElse(0.0);
            // Missing rotation values default to 0, checked by list size before reading.
            float yaw = rotList.size() >= 1 ? rotList.getFloat(0).orElse(0.0f) : 0.0f;
            float pitch = rotList.size() >= 2 ? rotList.getFloat(1).orElse(0.0f) : 0.0f;
            schem.entities().add(new EntityData(
                    r.px + px - gMinX, r.py + py - gMinY, r.pz + pz - gMinZ, yaw, pitch, e));
        }
    }

    @Override
    public void write(Schematic schematic, OutputStream out) throws IOException {
        // The whole schematic becomes one region at Position 0,0,0, so its Size equals the
        // schematic's dimensions and RegionCount is 1; TotalVolume is multiplied as long.
        int w = schematic.width(), h = schematic.height(), l = schematic.length();
        CompoundTag root = new CompoundTag();
        root.putInt("Version", LITEMATIC_VERSION);
        root.putInt("MinecraftDataVersion", MINECRAFT_DATA_VERSION);
        root.put("Metadata", buildMetadata(schematic, w, h, l, 1, schematic.blockCount(), (long) w * h * l));

        CompoundTag regions = new CompoundTag();
        regions.put(REGION_NAME, buildRegionTag(schematic, 0, 0, 0));
        root.put("Regions", regions);
        NbtIo.writeCompressed(root, out);
    }

    /**
     * Advanced export: writes each {@link CaptureRegion} as its own named sub-
     * region at its offset, so on import here the global normalisation in
     * {@link #read} reassembles them.
     */
    public void writeRegions(Schematic meta, List<CaptureRegion> regions, OutputStream out) throws IOException {
        // Totals for Metadata are summed over all regions: volume counts every cell, blocks only
        // what blockCount reports.
        long totalBlocks = 0;
        long totalVolume = 0;
        for (CaptureRegion r : regions) {
            totalBlocks += r.box().blockCount();
            totalVolume += r.box().volume();
        }

        CompoundTag root = new CompoundTag();
        root.putInt("Version", LITEMATIC_VERSION);
        root.putInt("MinecraftDataVersion", MINECRAFT_DATA_VERSION);
        // Math.max keeps RegionCount at least 1 even for an empty list, which would leave Regions
        // empty.
        root.put("Metadata", buildMetadata(meta, meta.width(), meta.height(), meta.length(),
                Math.max(1, regions.size()), totalBlocks, totalVolume));

        CompoundTag regionsTag = new CompoundTag();
        for (CaptureRegion r : regions) {
            // Each region is stored under its own name at its own offset; a repeated name replaces
            // the earlier entry in the compound.
            regionsTag.put(r.name(), buildRegionTag(r.box(), r.offX(), r.offY(), r.offZ()));
        }
        root.put("Regions", regionsTag);
        NbtIo.writeCompressed(root, out);
    }

    private static CompoundTag buildMetadata(Schematic meta, int w, int h, int l,
                                             int regionCount, long totalBlocks, long totalVolume) {
        long now = System.currentTimeMillis();
        // An existing positive creation time is kept, otherwise the current time is used;
        // TimeModified is always the current time.
        long created = meta.created > 0 ? meta.created : now;
        CompoundTag metadata = new CompoundTag();
        // Null text fields are written as empty strings.
        metadata.putString("Name", meta.name == null ? "" : meta.name);
        metadata.putString("Author", meta.author == null ? "" : meta.author);
        metadata.putString("Description", meta.description == null ? "" : meta.description);
        metadata.putLong("TimeCreated", created);
        metadata.putLong("TimeModified", now);
        metadata.putInt("RegionCount", regionCount);
        metadata.putInt("TotalBlocks", (int) totalBlocks);
        metadata.putInt("TotalVolume", (int) totalVolume);
        metadata.put("EnclosingSize", vec(w, h, l));
        // Tags is written only for a non-empty tag set; if every tag is null or blank the list is
        // still written, just empty.
        if (!meta.tags.isEmpty()) {
            ListTag tags = new ListTag();
            for (String s : meta.tags) if (s != null && !s.isBlank())
                tags.add(tags.size(), StringTag.valueOf(s));
            metadata.put("Tags", tags);
        }
        return metadata;
    }

    /**
     * Size is always written positive here, so on read the region's minimum corner equals the
     * given Position.
     */
    private static CompoundTag buildRegionTag(Schematic box, int posX, int posY, int posZ) {
        int w = box.width(), h = box.height(), l = box.length();
        long volume = (long) w * h * l;

        // Build palette + index lookup.
        List<BlockStateRef> palette = new ArrayList<>();
        Map<BlockStateRef, Integer> lookup = new HashMap<>();
        // Air is added before scanning, so it holds index 0 even when the region contains no air.
        palette.add(BlockStateRef.AIR);
        lookup.put(BlockStateRef.AIR, 0);

        for (int y = 0; y < h; y++) {
            for (int z = 0; z < l; z++) {
                for (int x = 0; x < w; x++) {
                    BlockStateRef ref = box.blocks().get(x, y, z);
                    // computeIfAbsent hands out the next index on first sight, so palette order
                    // follows first occurrence in y, z, x scan order. Example: stone then dirt
                    // gives air=0, stone=1, dirt=2.
                    lookup.computeIfAbsent(ref, k -> {
                        palette.add(k);
                        return palette.size() - 1;
                    });
                }
            }
        }

        // Sized after the full palette is known; air, stone and dirt need bitsFor(3)=2 bits.
        int bits = Math.max(2, bitsFor(palette.size()));
        LitematicaBitArray arr = new LitematicaBitArray(bits, (int) volume);
        for (int y = 0; y < h; y++) {
            for (int z = 0; z < l; z++) {
                for (int x = 0; x < w; x++) {
                    int index = y * (w * l) + z * w + x;
                    // Uses the same index formula as read, so written data decodes in place.
                    arr.setAt(index, lookup.get(box.blocks().get(x, y, z)));
                }
            }
        }

        CompoundTag region = new CompoundTag();
        region.put("Position", vec(posX, posY, posZ));
        region.put("Size", vec(w, h, l));
        region.put("BlockStatePalette", writePalette(palette));
        region.putLongArray("BlockStates", arr.backing());
        region.put("TileEntities", writeTileEntities(box));
        region.put("Entities", writeEntities(box));
        // Pending block and fluid ticks are always written as empty lists.
        region.put("PendingBlockTicks", new ListTag());
        region.put("PendingFluidTicks", new ListTag());
        return region;
    }

    private static CompoundTag vec(int x, int y, int z) {
        CompoundTag t = new CompoundTag();
        t.putInt("x", x);
        t.putInt("y", y);
        t.putInt("z", z);
        return t;
    }

    /**
     * List order is palette index order, which BlockStates refers to; Properties is added only
     * when the state has any.
     */
    private static ListTag writePalette(List<BlockStateRef> palette) {
        ListTag list = new ListTag();
        for (BlockStateRef ref : palette) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", ref.id());
            if (!ref.properties().isEmpty()) {
                CompoundTag props = new CompoundTag();
                for (Map.Entry<String, String> p : ref.properties().entrySet())
                    props.putString(p.getKey(), p.getValue());
                entry.put("Properties", props);
            }
            list.add(list.size(), entry);
        }
        return list;
    }

    private static ListTag writeTileEntities(Schematic schematic) {
        ListTag list = new ListTag();
        for (BlockEntityData bed : schematic.blockEntities()) {
            // The stored NBT is copied before x, y, z are stamped, so the schematic's own tag
            // stays unchanged.
            CompoundTag tag = bed.nbt().copy();
            tag.putInt("x", bed.x());
            tag.putInt("y", bed.y());
            tag.putInt("z", bed.z());
            list.add(list.size(), tag);
        }
        return list;
    }

    private static ListTag writeEntities(Schematic schematic) {
        ListTag list = new ListTag();
        for (EntityData ed : schematic.entities()) {
            // Pos and Rotation built from the EntityData replace those keys in the copied NBT.
            CompoundTag tag = ed.nbt().copy();
            ListTag pos = new ListTag();
            pos.add(pos.size(), DoubleTag.valueOf(ed.x()));
            pos.add(pos.size(), DoubleTag.valueOf(ed.y()));
            pos.add(pos.size(), DoubleTag.valueOf(ed.z()));
            tag.put("Pos", pos);
            ListTag rot = new ListTag();
            rot.add(rot.size(), FloatTag.valueOf(ed.yaw()));
            rot.add(rot.size(), FloatTag.valueOf(ed.pitch()));
            tag.put("Rotation", rot);
            list.add(list.size(), tag);
        }
        return list;
    }

    /**
     * Non-compound entries become air rather than being skipped, so later palette indices stay
     * aligned with BlockStates. A missing Name means air, property keys are kept in sorted TreeMap
     * order, and non-string values are dropped.
     */
    private static List<BlockStateRef> parsePalette(ListTag list) {
        List<BlockStateRef> palette = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i).orElse(null);
            if (entry == null) {
                palette.add(BlockStateRef.AIR);
                continue;
            }
            String name = entry.getString("Name").orElse("minecraft:air");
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

    /**
     * Returns the bit length of count-1, enough for indices 0..count-1. Example: count=5, 4 is 100
     * in binary with 29 leading zeros, giving 32-29=3. Counts of 0 or 1 give 0, which callers
     * raise to 2.
     */
    private static int bitsFor(int count) {
        if (count <= 1) return 0;
        return 32 - Integer.numberOfLeadingZeros(count - 1);
    }

    /**
     * Carries one decoded region from the first pass of read to the second; sx, sy, sz keep their
     * signs for the corner calculation while absX, absY, absZ bound the loops.
     */
    private record Region(int px, int py, int pz, int sx, int sy, int sz,
                          int absX, int absY, int absZ,
                          List<BlockStateRef> palette, LitematicaBitArray arr,
                          ListTag tileEntities, ListTag entities) {}
}
