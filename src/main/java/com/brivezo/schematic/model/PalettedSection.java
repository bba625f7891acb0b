package com.brivezo.schematic.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A 16×16×16 block section: a local palette of block states plus a bit-packed array of palette
 * indices. Coordinates here are <b>local</b> (0..15).
 *
 * <p>{@code perLong = 64 / bits} entries are packed per {@code long}, the value at linear index
 * {@code i} occupying the {@code bits}-wide (least significant first) window at bit offset
 * {@code (i % perLong) * bits} of long {@code i / perLong}.
 */
public final class PalettedSection {

    public static final int SIZE = 16;
    /**
     * 16 × 16 × 16 = 4096 cells.
     */
    public static final int VOLUME = SIZE * SIZE * SIZE;

    /** Local palette; index 0 is air in a freshly created section. */
    private final List<BlockStateRef> palette = new ArrayList<>();
    private final Map<BlockStateRef, Integer> paletteLookup = new HashMap<>();
    private BitStorage storage;
    private int nonAirCount;

    public PalettedSection() {
        // Index 0 must be air, because a zero-filled storage then reads as air in every cell.
        palette.add(BlockStateRef.AIR);
        paletteLookup.put(BlockStateRef.AIR, 0);
        // Starts at 1 bit per entry: 64 entries per long, 64 longs.
        storage = new BitStorage(1);
        nonAirCount = 0;
    }

    private static int index(int x, int y, int z) {
        // X varies fastest, then Z, then Y. For example, (1,2,3) → (2*16+3)*16+1 = 561.
        return (y * SIZE + z) * SIZE + x;
    }

    private static void checkBounds(int x, int y, int z) {
        if (x < 0 || x >= SIZE || y < 0 || y >= SIZE || z < 0 || z >= SIZE) {
            throw new IndexOutOfBoundsException("section coord out of range: " + x + "," + y + "," + z);
        }
    }

    public BlockStateRef get(int x, int y, int z) {
        checkBounds(x, y, z);
        return palette.get(storage.get(index(x, y, z)));
    }

    public void set(int x, int y, int z, BlockStateRef state) {
        checkBounds(x, y, z);
        int pos = index(x, y, z);
        // The old state is read before overwriting so nonAirCount tracks air/non-air transitions.
        // Palette entries are never removed, even when no cell still uses them.
        boolean wasAir = palette.get(storage.get(pos)).isAir();
        int paletteIdx = paletteIndexOf(state);
        storage.set(pos, paletteIdx);
        boolean isAir = state.isAir();
        if (wasAir && !isAir) nonAirCount++;
        else if (!wasAir && isAir) nonAirCount--;
    }

    /** Resolve (or create) the palette slot for a state, growing the bit storage if needed. */
    private int paletteIndexOf(BlockStateRef state) {
        Integer existing = paletteLookup.get(state);
        if (existing != null) return existing;
        int idx = palette.size();
        palette.add(state);
        paletteLookup.put(state, idx);
        // Storage widens only once the new index exceeds the current mask. For example, index 2
        // with 1 bit grows storage to 2 bits.
        if (idx > storage.maxValue()) {
            storage = storage.grownTo(idx);
        }
        return idx;
    }

    public int nonAirCount() {
        return nonAirCount;
    }

    public boolean isEmpty() {
        return nonAirCount == 0;
    }

    /** Number of distinct palette entries (informational). */
    public int paletteSize() {
        return palette.size();
    }

    /** Unmodifiable copy of the local palette. */
    public List<BlockStateRef> paletteView() {
        return List.copyOf(palette);
    }

    public int bitsPerEntry() {
        return storage.bits;
    }

    /** Copy of the packed long storage (4096 values across {@code ceil(4096 / (64 / bits))} longs). */
    public long[] packedData() {
        return storage.data.clone();
    }

    /**
     * Rebuild a section directly from a palette + packed long storage. The packed layout must
     * follow the bit-packing described in the class docs.
     */
    public static PalettedSection fromRaw(List<BlockStateRef> palette, int bits, long[] packed) {
        Objects.requireNonNull(palette, "palette");
        if (palette.isEmpty()) {
            throw new IllegalArgumentException("palette must contain at least air");
        }
        PalettedSection s = new PalettedSection();
        s.palette.clear();
        s.paletteLookup.clear();
        for (int i = 0; i < palette.size(); i++) {
            BlockStateRef ref = palette.get(i);
            s.palette.add(ref);
            // With duplicate palette entries, the lookup keeps the first index, so later set()
            // calls reuse that slot.
            s.paletteLookup.putIfAbsent(ref, i);
        }
        // The caller's bits decide the layout. The packed length must match it or BitStorage
        // throws.
        s.storage = new BitStorage(bits, packed);
        int nonAir = 0;
        for (int i = 0; i < VOLUME; i++) {
            int idx = s.storage.get(i);
            // Indices outside the palette are not counted as non-air here.
            if (idx >= 0 && idx < palette.size() && !palette.get(idx).isAir()) {
                nonAir++;
            }
        }
        s.nonAirCount = nonAir;
        return s;
    }

    /** Fixed-width bit-packed array of entry indices; entries never span a long boundary. */
    static final class BitStorage {
        private final int bits;
        private final int mask;
        private final int perLong;
        private final long[] data;

        BitStorage(int bits) {
            this.bits = Math.max(1, bits);
            this.mask = (1 << this.bits) - 1;
            // Entries never straddle longs, so leftover bits are unused. For example, 5 bits gives
            // 12 per long, 4 bits wasted, and ceil(4096/12) = 342 longs.
            this.perLong = 64 / this.bits;
            this.data = new long[(VOLUME + perLong - 1) / perLong];
        }

        BitStorage(int bits, long[] data) {
            this.bits = Math.max(1, bits);
            this.mask = (1 << this.bits) - 1;
            this.perLong = 64 / this.bits;
            int expected = (VOLUME + perLong - 1) / perLong;
            if (data == null || data.length != expected) {
                throw new IllegalArgumentException("packed data length " + (data == null ? -1 : data.length)
                        + " does not match " + this.bits + "-bit layout (expected " + expected + ")");
            }
            // Cloned, so later writes never reach the caller's array.
            this.data = data.clone();
        }

        int get(int i) {
            int cell = i / perLong;
            int offset = (i % perLong) * bits;
            return (int) ((data[cell] >>> offset) & mask);
        }

        void set(int i, int value) {
            int cell = i / perLong;
            int offset = (i % perLong) * bits;
            // The window is cleared first, then OR-ed. The value is masked, so bits above the
            // width are discarded.
            data[cell] = (data[cell] & ~((long) mask << offset)) | (((long) value & mask) << offset);
        }

        int maxValue() {
            return mask;
        }

        /** A new storage with more bits per entry, values preserved. */
        BitStorage grownTo(int neededValue) {
            int newBits = bits;
            while ((1 << newBits) - 1 < neededValue) newBits++;
            BitStorage next = new BitStorage(newBits);
            for (int i = 0; i < VOLUME; i++) {
                next.set(i, get(i));
            }
            return next;
        }
    }
}
