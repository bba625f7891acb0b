/*
 * Turns a BlockState into a BlockStateRef made of the block's registry key and its property values
 * keyed by property name.
 */
package com.brivezo.schematic.capture;

import com.brivezo.schematic.model.BlockStateRef;

import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Converts a vanilla {@link BlockState} to BuildPrint's format-neutral
 * {@link BlockStateRef}.
 */
public final class WorldBlockStateReader {
    private WorldBlockStateReader() {}

    public static BlockStateRef toRef(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        TreeMap<String, String> props = new TreeMap<>(); // sorted by property name
        // Because the map is a TreeMap, the properties are ordered by name whatever order
        // getValues yields them in.
        state.getValues().forEach(v -> props.put(v.property().getName(), v.valueName()));
        return new BlockStateRef(id.toString(), props);
    }
}
