package com.brivezo.schematic.capture;

import com.brivezo.schematic.model.Schematic;

/** One captured region: its offset from the set's corner and its block data. */
public record CaptureRegion(String name, int offX, int offY, int offZ, Schematic box) {}
