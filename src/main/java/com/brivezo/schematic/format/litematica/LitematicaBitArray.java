/*
 * Stores size unsigned values of bitsPerEntry bits each in a long array. Entry i starts at bit
 * i*bitsPerEntry, counted from the low bit of data[0]. getAt and setAt share the same offset
 * arithmetic, and backing returns the live array, so it reflects every later setAt.
 */
package com.brivezo.schematic.format.litematica;

/**
 * A fixed-length bit-packed long array: entries are {@code bitsPerEntry} bits each,
 * packed contiguously, and an entry may straddle a long boundary.
 */
public final class LitematicaBitArray {
    private final long[] data;
    private final int bitsPerEntry;
    private final long mask;
    private final int size;

    public LitematicaBitArray(int bitsPerEntry, int size) {
        // Length is ceil(size*bits/64), worked in long: size 10 at 5 bits is 50 bits, one long;
        // size 13 is 65 bits, two longs.
        this(bitsPerEntry, size, new long[(int) (((long) size * bitsPerEntry + 63L) / 64L)]);
    }

    /** Wraps an existing long array; its length is not checked. */
    public LitematicaBitArray(int bitsPerEntry, int size, long[] data) {
        if (bitsPerEntry < 1 || bitsPerEntry > 32) {
            throw new IllegalArgumentException("bitsPerEntry out of range: " + bitsPerEntry);
        }
        this.bitsPerEntry = bitsPerEntry;
        this.size = size;
        // Built in long so that 32 bits gives 0xFFFFFFFF rather than an int shift overflow; 5 bits
        // gives 0x1F.
        this.mask = (1L << bitsPerEntry) - 1L;
        this.data = data;
    }

    public int getAt(int index) {
        checkIndex(index);
        long startOffset = (long) index * bitsPerEntry;
        int startArrIndex = (int) (startOffset >> 6);
        // The word holding the entry's last bit; when it equals the start word the entry does not
        // straddle.
        int endArrIndex = (int) (((long) (index + 1) * bitsPerEntry - 1L) >> 6);
        int startBitOffset = (int) (startOffset & 0x3F);

        if (startArrIndex == endArrIndex) {
            return (int) ((data[startArrIndex] >>> startBitOffset) & mask);
        }
        // Example at 5 bits, index 12: start bit 60, words 0 and 1, bitsInFirst 4. lo supplies
        // bits 60-63 as the low 4 bits, and hi moves data[1] bit 0 up to bit 4.
        int bitsInFirst = 64 - startBitOffset;
        long lo = data[startArrIndex] >>> startBitOffset;
        long hi = data[endArrIndex] << bitsInFirst;
        return (int) ((lo | hi) & mask);
    }

    public void setAt(int index, int value) {
        checkIndex(index);
        long startOffset = (long) index * bitsPerEntry;
        int startArrIndex = (int) (startOffset >> 6);
        int endArrIndex = (int) (((long) (index + 1) * bitsPerEntry - 1L) >> 6);
        int startBitOffset = (int) (startOffset & 0x3F);
        // Bits of value above the mask are silently dropped.
        long v = (long) value & mask;

        // Bits of the shifted mask above 63 fall off, so only this word's share of the entry is
        // cleared and rewritten.
        data[startArrIndex] = (data[startArrIndex] & ~(mask << startBitOffset)) | (v << startBitOffset);
        if (startArrIndex != endArrIndex) {
            int bitsWrittenToFirst = 64 - startBitOffset;
            int bitsToWriteToSecond = bitsPerEntry - bitsWrittenToFirst;
            // Shifting right then left clears the low bitsToWriteToSecond bits and keeps the rest.
            // v's remaining high bits fill them; in the example above, that is one bit into
            // data[1] bit 0.
            data[endArrIndex] = (data[endArrIndex] >>> bitsToWriteToSecond << bitsToWriteToSecond)
                | (v >> bitsWrittenToFirst);
        }
    }

    public int size() {
        return size;
    }

    public int bitsPerEntry() {
        return bitsPerEntry;
    }

    public long[] backing() {
        return data;
    }

    /**
     * Checks against size, not the backing array's length.
     */
    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + " out of size " + size);
        }
    }
}
