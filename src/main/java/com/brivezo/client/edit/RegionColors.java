/*
 * Maps a region index onto a fixed eight-entry color palette, wrapping so every int, negative
 * included, gets an entry.
 */
package com.brivezo.client.edit;

/** Deterministic multi-region colors. */
public final class RegionColors {

    private static final int[] PALETTE = {
        0x4C9EFF, 0xFF8A3D, 0x5BD15B, 0xE85AD6, 0xFFD24C,
        0x44D7E8, 0xB07CFF, 0xFF6B6B
    };

    private RegionColors() {}

    public static int forIndex(int index) {
        // Adding the length before the second modulo keeps negatives in range: -1 % 8 is -1, then
        // (-1 + 8) % 8 gives 7.
        int i = ((index % PALETTE.length) + PALETTE.length) % PALETTE.length;
        return PALETTE[i];
    }
}
