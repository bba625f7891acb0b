package com.brivezo.schematic.compare;

/**
 * State of one schematic position relative to the world, computed by
 * {@link SchematicDiff}. A block-state mismatch on the right block is tracked
 * separately as {@link #WRONG_STATE}.
 */
public enum CellStatus {
    UNKNOWN,    // target chunk not loaded — can't evaluate yet
    CORRECT,    // world block matches the schematic
    MISSING,    // schematic wants a block, world is empty
    WRONG_BLOCK,// schematic wants a block, world has a different non-air block
    WRONG_STATE,// right block, wrong state/facing
    EXTRA;      // world has a block here, schematic is empty

    /** Anything not yet matching the schematic; CORRECT and UNKNOWN are excluded. */
    public boolean needsWork() {
        // UNKNOWN is excluded so unloaded chunks are never counted as work.
        return this == MISSING || this == WRONG_BLOCK || this == WRONG_STATE || this == EXTRA;
    }

    /**
     * Owes material to the remaining list. WRONG_STATE doesn't: the block
     * itself is already the right one.
     */
    public boolean owesMaterial() {
        // EXTRA needs a block removed, not supplied, so it owes nothing.
        return this == MISSING || this == WRONG_BLOCK;
    }
}
