package com.brivezo.schematic.compare;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.Schematic;

/**
 * Per-cell lookups across the loaded set of schematics: what one schematic
 * has at a world position, and what the others have there.
 */
public final class Overlaps {
    private Overlaps() {}

    /** Whether any other visible loaded schematic in the same dimension (or
     *  with no dimension) has this world position as CORRECT or WRONG_STATE. */
    public static boolean wantedByOther(LoadedSchematic self, int wx, int wy, int wz, String dim) {
        for (LoadedSchematic other : SchematicManager.all()) {
            if (other == self || !other.isVisible()) continue;
            String d = other.dimension();
            // An other schematic with no dimension is checked in every dimension.
            if (d != null && !d.equals(dim)) continue;
            CellStatus st = statusAt(other, wx, wy, wz);
            // Outside the other's bounds (null), MISSING, WRONG_BLOCK and the remaining statuses
            // don't count as wanted.
            if (st == CellStatus.CORRECT || st == CellStatus.WRONG_STATE) return true;
        }
        return false;
    }

    /** This schematic's diff status at the world position, or {@code null}
     *  when the position is outside its bounds. */
    public static CellStatus statusAt(LoadedSchematic loaded, int wx, int wy, int wz) {
        Placement p = loaded.placement();
        Schematic s = loaded.schematic();
        // Height is never rotated or mirrored, so y is a plain offset from the origin.
        int y = wy - p.originY;
        if (y < 0 || y >= s.height()) return null;
        // Undoes the placement's rotation and flip, mapping the world XZ offset back to
        // source-local coordinates.
        FootprintTransform.XZ local = FootprintTransform.inverse(p.rotation, p.flipped, s.width(), s.length(),
                wx - p.originX, wz - p.originZ);
        if (local.x() < 0 || local.x() >= s.width() || local.z() < 0 || local.z() >= s.length()) return null;
        return DiffCache.get(loaded).status(local.x(), y, local.z());
    }
}
