package com.brivezo.schematic.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A schematic: a block volume plus optional tile entities, entities and metadata.
 *
 * <p>The block grid spans {@code width × height × length} (X × Y × Z).
 */
public class Schematic {

    /** Optional metadata; blank/zero by default. */
    public String name = "";
    public String author = "";
    public String description = "";
    public long created = 0L;
    public final List<String> tags = new ArrayList<>();

    private final SchematicBlocks blocks;
    private final List<BlockEntityData> blockEntities = new ArrayList<>();
    private final List<EntityData> entities = new ArrayList<>();

    /**
     * Dimensions are fixed here. Negative values are rejected by SchematicBlocks.
     */
    public Schematic(int width, int height, int length) {
        this.blocks = new SchematicBlocks(width, height, length);
    }

    public SchematicBlocks blocks() {
        return blocks;
    }

    /**
     * Returns the live mutable list; callers add and remove tile entities directly.
     */
    public List<BlockEntityData> blockEntities() {
        return blockEntities;
    }

    /**
     * Returns the live mutable list, not a copy.
     */
    public List<EntityData> entities() {
        return entities;
    }

    public int width() {
        return blocks.width;
    }

    public int height() {
        return blocks.height;
    }

    public int length() {
        return blocks.length;
    }

    /** Total voxel cells (width × height × length), independent of fill ratio. */
    public long volume() {
        // Counted as a long, so large dimensions do not overflow int.
        return blocks.volume();
    }

    /** Number of non-air blocks. */
    public long blockCount() {
        // Summed from per-section counters rather than scanning cells.
        return blocks.blockCount();
    }
}
