package com.brivezo.schematic.survival;

/// Per-cell verdicts for one loaded schematic: which cells accept dirt in place of the schematic
/// block. Built off the client thread by SurvivalPreprocessor and immutable once built.
///
/// Stores only the cells that accept dirt, as a 1-bit-per-cell set. When nothing is marked the
/// shared EMPTY plan is used, so every lookup returns false straight away.
public final class SurvivalPlan {
    /// Shared plan with nothing to substitute.
    public static final SurvivalPlan EMPTY = new SurvivalPlan(0, 0, 0, new long[0], 0);

    private final int width, height, length;
    /// width*height*length bits, bit-packed in y, z, x order.
    private final long[] acceptsDirt;
    private final int substitutions;

    SurvivalPlan(int w, int h, int l, long[] acceptsDirt, int substitutions) {
        this.width = w; this.height = h; this.length = l;
        this.acceptsDirt = acceptsDirt;
        this.substitutions = substitutions;
    }

    /// True when this cell is grass/farmland/path that is covered from above, so dirt is accepted
    /// there instead of the schematic block. Out-of-bounds cells are false.
    public boolean acceptsDirt(int x, int y, int z) {
        if (substitutions == 0) return false;
        // ORing the three coordinates is negative when any one of them is negative, so a single
        // test rejects every negative coordinate.
        if ((x | y | z) < 0 || x >= width || y >= height || z >= length) return false;
        long i = index(x, y, z);
        // The index's high bits pick the long word and its low six bits pick the bit within it.
        // For example, index 130 is word 2, bit 2.
        return (acceptsDirt[(int) (i >>> 6)] & (1L << (i & 63))) != 0;
    }

    /// How many cells this plan marks (0 for EMPTY).
    public int substitutions() { return substitutions; }

    private long index(int x, int y, int z) {
        // Row-major with x fastest, then z, then y. With width 4 and length 3, cell (x=1, y=2,
        // z=1) is (2*3+1)*4+1 = 29.
        return ((long) y * length + z) * width + x;
    }

    /// Mutable builder used by the preprocessor; build() returns EMPTY when nothing was marked.
    static final class Builder {
        private final int width, height, length;
        private final long[] bits;
        private int count;

        Builder(int w, int h, int l) {
            this.width = w; this.height = h; this.length = l;
            long cells = (long) w * h * l;
            // Rounded up to whole longs: 100 cells need (100+63)>>>6 = 2 words.
            this.bits = new long[(int) ((cells + 63) >>> 6)];
        }

        void markAcceptsDirt(int x, int y, int z) {
            // Must stay the same formula as SurvivalPlan.index, or lookups read bits other than
            // the ones set here.
            long i = ((long) y * length + z) * (long) width + x;
            bits[(int) (i >>> 6)] |= 1L << (i & 63);
            // Counts every call, so marking one cell twice counts it twice.
            count++;
        }

        SurvivalPlan build() {
            // With no marks the bit array is dropped and the shared EMPTY is returned.
            return count == 0 ? EMPTY : new SurvivalPlan(width, height, length, bits, count);
        }
    }
}
