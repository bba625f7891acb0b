package com.brivezo.schematic.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * Immutable reference to a block and its resolved state.
 *
 * <p>{@code id} is the namespaced block id without properties, e.g. {@code "minecraft:oak_stairs"}.
 * {@code properties} is the immutable map of block state properties, e.g. facing/half.
 * Two {@code BlockStateRef}s are equal iff their id and properties are equal, so this works
 * directly as a palette / dedup key.
 */
public record BlockStateRef(String id, Map<String, String> properties) {

    /** The canonical empty/air block. */
    public static final BlockStateRef AIR = new BlockStateRef("minecraft:air", Map.of());

    public BlockStateRef {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("block id required");
        }
        // Null and empty properties both become Map.of(). Otherwise the map is copied into an
        // immutable one, so later changes to the caller's map do not affect this ref. Map.copyOf
        // throws on null keys or values.
        properties = (properties == null || properties.isEmpty())
                ? Map.of()
                : Map.copyOf(new TreeMap<>(properties));
    }

    public BlockStateRef(String id) {
        this(id, Map.of());
    }

    /**
     * Parse a spec like {@code "minecraft:oak_stairs[facing=north,half=bottom]"} or just
     * {@code "minecraft:stone"}. A bare id without namespace is assumed to be {@code minecraft:}.
     */
    public static BlockStateRef parse(String spec) {
        if (spec == null) return AIR;
        String s = spec.trim();
        if (s.isEmpty()) return AIR;
        String id = s;
        Map<String, String> props = Map.of();
        int open = s.indexOf('[');
        // Properties are split off only when the spec ends with "]". Something like
        // "stone[facing=north" is kept whole as the id.
        if (open >= 0 && s.endsWith("]")) {
            id = s.substring(0, open).trim();
            String body = s.substring(open + 1, s.length() - 1).trim();
            if (!body.isEmpty()) {
                Map<String, String> parsed = new TreeMap<>();
                for (String pair : body.split(",")) {
                    int eq = pair.indexOf('=');
                    // Pairs without '=' or with an empty key, such as "waterlogged" or "=x", are
                    // dropped.
                    if (eq > 0) {
                        parsed.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
                props = parsed;
            }
        }
        // Only ids with no ':' get the default namespace, so "stone" becomes "minecraft:stone".
        if (id.indexOf(':') < 0) {
            id = "minecraft:" + id;
        }
        return new BlockStateRef(id, props);
    }

    /** True for the three "air family" ids that carry no solid voxel data. */
    public boolean isAir() {
        return id.equals("minecraft:air") || id.equals("minecraft:cave_air") || id.equals("minecraft:void_air");
    }
}
