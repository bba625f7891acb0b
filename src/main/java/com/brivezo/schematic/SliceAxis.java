package com.brivezo.schematic;

/** Which way the {@link LoadedSchematic} slice cutter runs. */
public enum SliceAxis {
    X, Y, Z;

    /**
     * Z wraps back to X, so repeated cycling visits every axis in turn.
     */
    public SliceAxis next() {
        return switch (this) {
            case X -> Y;
            case Y -> Z;
            case Z -> X;
        };
    }
}
