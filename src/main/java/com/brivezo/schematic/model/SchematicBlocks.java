package com.brivezo.schematic.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A sparse 16³-section block store sized to a {@code width × height × length} schematic. Sections
 * are allocated only when a non-air block is set or a non-empty section is stored.
 */
public final class SchematicBlocks {

    public final int width;   // X
    public final int height;  // Y
    public final int length;  // Z

    /** Section coordinate (each axis right-shifted by 4) → section. */
    private final Map<Long, PalettedSection> sections = new HashMap<>();

    public SchematicBlocks(int width, int height, int length) {
        if (width < 0 || height < 0 || length < 0) {
            throw new IllegalArgumentException("dimensions must be non-negative");
        }
        this.width = width;
        this.height = height;
        this.length = length;
    }

    private static long sectionKey(int sx, int sy, int sz) {
        // Packs 21 bits per axis: X in bits 42–62, Y in 21–41, Z in 0–20. For example, (1,2,3) →
        // 1<<42 | 2<<21 | 3. get/set pass only non-negative section coords because of the bounds
        // check.
        return ((long) (sx & 0x1FFFFF) << 42) | ((long) (sy & 0x1FFFFF) << 21) | (sz & 0x1FFFFF);
    }

    private void checkBounds(int x, int y, int z) {
        if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= length) {
            throw new IndexOutOfBoundsException("block out of schematic bounds: " + x + "," + y + "," + z);
        }
    }

    public BlockStateRef get(int x, int y, int z) {
        checkBounds(x, y, z);
        // The high bits select the section and the low 4 bits the local cell. For example, x=37 →
        // section 2, local 5.
        PalettedSection s = sections.get(sectionKey(x >> 4, y >> 4, z >> 4));
        if (s == null) return BlockStateRef.AIR;
        return s.get(x & 15, y & 15, z & 15);
    }

    public void set(int x, int y, int z, BlockStateRef state) {
        checkBounds(x, y, z);
        long key = sectionKey(x >> 4, y >> 4, z >> 4);
        PalettedSection s = sections.get(key);
        if (s == null) {
            if (state.isAir()) return; // don't materialize an empty section
            s = new PalettedSection();
            sections.put(key, s);
        }
        // Setting air inside an existing section keeps the section in the map even if it becomes
        // all air.
        s.set(x & 15, y & 15, z & 15, state);
    }

    /** Store a fully formed section wholesale; null or empty sections are ignored. */
    public void putSection(int sectionX, int sectionY, int sectionZ, PalettedSection section) {
        if (section == null || section.isEmpty()) return;
        // Replaces any section already stored under the same coordinates.
        sections.put(sectionKey(sectionX, sectionY, sectionZ), section);
    }

    public void forEachSection(SectionConsumer consumer) {
        for (var e : sections.entrySet()) {
            long k = e.getKey();
            // Inverse of sectionKey.
            int sx = (int) ((k >>> 42) & 0x1FFFFF), sy = (int) ((k >>> 21) & 0x1FFFFF), sz = (int) (k & 0x1FFFFF);
            consumer.accept(sx, sy, sz, e.getValue());
        }
    }

    @FunctionalInterface
    public interface SectionConsumer {
        void accept(int sectionX, int sectionY, int sectionZ, PalettedSection section);
    }

    public int sectionCount() {
        return sections.size();
    }

    public long blockCount() {
        long n = 0;
        for (PalettedSection s : sections.values()) n += s.nonAirCount();
        return n;
    }

    public long volume() {
        // The cast before multiplying keeps the product in long.
        return (long) width * height * length;
    }

    /**
     * Tight bounding box of every non-air block as {@code [minX, minY, minZ, maxX, maxY, maxZ]}
     * with an exclusive max, or {@code null} when the schematic is entirely air. Computed from the
     * sparse sections (empty ones are skipped) and clipped to the schematic's declared dimensions.
     */
    public int[] nonAirBounds() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (var e : sections.entrySet()) {
            PalettedSection s = e.getValue();
            // Sections that were emptied through set() stay in the map and are skipped here.
            if (s.isEmpty()) continue;
            long k = e.getKey();
            int bx = (int) ((k >>> 42) & 0x1FFFFF) << 4;
            int by = (int) ((k >>> 21) & 0x1FFFFF) << 4;
            int bz = (int) (k & 0x1FFFFF) << 4;
            for (int ly = 0; ly < PalettedSection.SIZE; ly++) {
                int y = by + ly;
                // Edge sections extend past the declared size. For example, width 20 means section
                // 1 covers x 16..31 but only 16..19 are scanned.
                if (y >= height) break;
                for (int lz = 0; lz < PalettedSection.SIZE; lz++) {
                    int z = bz + lz;
                    if (z >= length) break;
                    for (int lx = 0; lx < PalettedSection.SIZE; lx++) {
                        int x = bx + lx;
                        if (x >= width) break;
                        if (!s.get(lx, ly, lz).isAir()) {
                            if (x < minX) minX = x;
                            if (x + 1 > maxX) maxX = x + 1;
                            if (y < minY) minY = y;
                            if (y + 1 > maxY) maxY = y + 1;
                            if (z < minZ) minZ = z;
                            if (z + 1 > maxZ) maxZ = z + 1;
                        }
                    }
                }
            }
        }
        // maxX keeps its start value only when no non-air cell was found.
        if (maxX == Integer.MIN_VALUE) return null; // empty
        return new int[]{minX, minY, minZ, maxX, maxY, maxZ};
    }
}
