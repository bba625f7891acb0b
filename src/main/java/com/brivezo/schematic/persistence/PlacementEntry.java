package com.brivezo.schematic.persistence;

import com.brivezo.schematic.Placement;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.swap.BlockSwaps;

import java.util.Map;

/**
 * One saved schematic placement, serialized to JSON. Holds the settings of a
 * {@code LoadedSchematic} (origin, rotation, mirror, swaps, slice, visibility) as flat,
 * GSON-friendly fields.
 */
public class PlacementEntry {

    /**
     * Stored as plain strings. toPlacement treats any non-null value other than NONE as flipped.
     */
    public static final String MIRROR_NONE = "NONE";
    public static final String MIRROR_LEFT_RIGHT = "LEFT_RIGHT";
    public static final String MIRROR_FRONT_BACK = "FRONT_BACK";

    /** Absolute path to the schematic file on disk (restore depends on it). */
    public String file = "";
    public String name = "";
    /** Dimension the placement lives in ({@code "minecraft:overworld"} …). */
    public String dimension;

    /**
     * JSON keys that are missing keep these initial values, because GSON builds entries through
     * the no-arg constructor.
     */
    public int originX, originY, originZ;
    public String rotation = Placement.Rotation.NONE.name();
    public String mirror = MIRROR_NONE;

    public boolean visible = true;
    public String showFilter = ShowFilter.TODO.name();

    public boolean sliceEnabled = false;
    public String sliceAxis = SliceAxis.Y.name();
    public int sliceLevel = 0;
    public int sliceThickness = 1;

    /** fromId -> toId block swaps, or {@code null}/empty for none. */
    public Map<String, String> blockSwaps;

    /** @return this entry's swaps, never {@code null}. */
    public BlockSwaps blockSwapsOrEmpty() {
        return BlockSwaps.of(blockSwaps);
    }

    public ShowFilter showFilterOrDefault() {
        try {
            return showFilter == null ? ShowFilter.TODO : ShowFilter.valueOf(showFilter);
        } catch (IllegalArgumentException e) {
            return ShowFilter.TODO;
        }
    }

    /**
     * A null or unknown name falls back to Y.
     */
    public SliceAxis sliceAxisOrDefault() {
        try {
            return sliceAxis == null ? SliceAxis.Y : SliceAxis.valueOf(sliceAxis);
        } catch (IllegalArgumentException e) {
            return SliceAxis.Y;
        }
    }

    /**
     * Rebuild the captured orientation. Any mirror sets the flip flag; FRONT_BACK additionally
     * turns the rotation by a half turn. Slice/swaps are applied separately by
     * {@link PlacementPersistence} via {@code LoadedSchematic} setters.
     */
    public Placement toPlacement() {
        Placement p = new Placement(originX, originY, originZ);
        p.rotation = parseRotation(rotation);
        p.flipped = mirror != null && !MIRROR_NONE.equals(mirror);
        // Only FRONT_BACK adds the half turn. An unrecognised mirror string still sets flipped but
        // keeps the saved rotation.
        if (MIRROR_FRONT_BACK.equals(mirror)) {
            // Front/Back mirror == flip-across + half-turn; reproduce with rotation.
            p.rotation = p.rotation.turned(2);
        }
        // MIRROR_LEFT_RIGHT uses the same flip flag as FRONT_BACK.
        return p;
    }

    /**
     * A null or unknown rotation name yields NONE rather than throwing.
     */
    private static Placement.Rotation parseRotation(String s) {
        try {
            return s == null ? Placement.Rotation.NONE : Placement.Rotation.valueOf(s);
        } catch (IllegalArgumentException e) {
            return Placement.Rotation.NONE;
        }
    }
}
