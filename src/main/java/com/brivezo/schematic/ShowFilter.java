package com.brivezo.schematic;

/** Which diff records are drawn; the filters are mutually exclusive and cycle in order. */
public enum ShowFilter {
    TODO, MISTAKES, EXTRA;

    public ShowFilter next() {
        return switch (this) {
            case TODO -> MISTAKES;
            case MISTAKES -> EXTRA;
            case EXTRA -> TODO;
        };
    }
}
