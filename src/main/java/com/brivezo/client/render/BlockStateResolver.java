package com.brivezo.client.render;

import com.brivezo.schematic.model.BlockStateRef;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Resolves a parsed {@link BlockStateRef} (a registry id plus {@code key=value} properties) into a
 * real {@link BlockState}. Unparseable ids fall back to air; unknown or unparseable property entries
 * are skipped so the block itself still renders.
 */
public final class BlockStateResolver {

    /**
     * Entries are never removed, so the map grows with every distinct ref. Lookups depend on
     * BlockStateRef's equals and hashCode.
     */
    private static final Map<BlockStateRef, BlockState> CACHE = new ConcurrentHashMap<>();

    private BlockStateResolver() {
    }

    /** Resolves a reference, caching the result. */
    public static BlockState resolve(BlockStateRef ref) {
        // The mapping function must not touch CACHE itself, because a recursive update inside
        // computeIfAbsent is not allowed on a ConcurrentHashMap.
        return CACHE.computeIfAbsent(ref, BlockStateResolver::resolveUncached);
    }

    private static BlockState resolveUncached(BlockStateRef ref) {
        Identifier id = Identifier.tryParse(ref.id());
        // Only an id that fails to parse falls back to air here. A parseable id goes straight to
        // the registry lookup.
        Block block = id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.getValue(id);

        BlockState state = block.defaultBlockState();
        StateDefinition<Block, BlockState> def = block.getStateDefinition();
        for (Map.Entry<String, String> e : ref.properties().entrySet()) {
            // A property name this block doesn't define is skipped, and the remaining entries are
            // still applied.
            Property<?> prop = def.getProperty(e.getKey());
            if (prop != null) {
                state = applyValue(state, prop, e.getValue());
            }
        }
        return state;
    }

    /** Parses {@code value} for {@code prop} and applies it, or returns {@code state} unchanged. */
    private static <T extends Comparable<T>> BlockState applyValue(BlockState state, Property<T> prop, String value) {
        Optional<T> parsed = prop.getValue(value);
        // A value the property can't parse leaves the previous state as it was, so that one
        // property keeps its default.
        return parsed.isPresent() ? state.setValue(prop, parsed.get()) : state;
    }
}
