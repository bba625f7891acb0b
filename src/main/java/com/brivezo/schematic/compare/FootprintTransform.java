package com.brivezo.schematic.compare;

import com.brivezo.schematic.Placement;

/**
 * Forward and inverse of the XZ footprint transform for a placed schematic: optional flip,
 * then Y-clockwise rotation, at integer scale 1.
 *
 * <p>Pure integer math, no Minecraft types, unit-testable standalone.
 */
public final class FootprintTransform {

    private FootprintTransform() {}

    /** Footprint offsets from the placement origin. */
    public record XZ(int x, int z) {}

    /**
     * Forward map: unrotated source footprint {@code (x, z)} → placed footprint offsets. The
     * caller adds {@code (originX, originZ)} for the world position; the y offset passes through.
     */
    public static XZ apply(Placement.Rotation rot, boolean xFlip, int schematicW, int schematicL, int x, int z) {
        int mx = x, mz = z;
        // The flip happens before rotation here, so inverse must undo rotation first and the flip
        // last.
        if (xFlip) mz = schematicL - 1 - mz; // flip reflects the Z axis: z ← length-1-z
        return switch (rot) {
            case NONE -> new XZ(mx, mz);
            // Example with width 4 and length 3: source (1, 0) maps to (2, 1).
            case CW_90 -> new XZ(schematicL - 1 - mz, mx);
            case CW_180 -> new XZ(schematicW - 1 - mx, schematicL - 1 - mz);
            case CW_270 -> new XZ(mz, schematicW - 1 - mx);
        };
    }

    /**
     * Inverse map: placed offsets {@code (px, pz)} (world position minus the placement origin) →
     * unrotated source footprint. Used when a world change must be attributed back to a source cell.
     *
     * @param schematicW source width  (extent of the source's X axis)
     * @param schematicL source length (extent of the source's Z axis)
     */
    public static XZ inverse(Placement.Rotation rot, boolean xFlip, int schematicW, int schematicL, int px, int pz) {
        int mx, mz;
        switch (rot) {
            case NONE -> {
                mx = px;
                mz = pz;
            }
            case CW_90 -> {
                mx = pz;
                // This undoes CW_90 in apply: with length 3, (2, 1) maps back to (1, 0).
                mz = schematicL - 1 - px;
            }
            case CW_180 -> {
                mx = schematicW - 1 - px;
                mz = schematicL - 1 - pz;
            }
            case CW_270 -> {
                mx = schematicW - 1 - pz;
                mz = px;
            }
            // Any other rotation value is treated as identity.
            default -> {
                mx = px;
                mz = pz;
            }
        }
        // This is applied last, undoing the flip that apply performs first.
        if (xFlip) mz = schematicL - 1 - mz;
        return new XZ(mx, mz);
    }
}
