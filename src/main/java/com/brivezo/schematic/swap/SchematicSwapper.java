package com.brivezo.schematic.swap;

import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.PalettedSection;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Derives a {@link Schematic} view with block-swap substitutions applied.
 *
 * <p>Builds a fresh {@link Schematic} whose block grid is the original with
 * each listed block type replaced by its swap. The original schematic is
 * never modified.
 *
 * <p>The original state properties are carried onto the replacement
 * <em>only where the replacement's</em> {@code StateDefinition} has them,
 * and dropped where it doesn't. Property values the replacement cannot hold
 * are dropped, not treated as an error.
 */
public final class SchematicSwapper {

    private SchematicSwapper() {}

    /**
     * Returns a block-swapped view of {@code original} for {@code swaps}.
     * {@code original} is returned as-is when there are no effective swaps;
     * metadata is copied onto the new instance.
     */
    public static Schematic apply(Schematic original, BlockSwaps swaps) {
        // Callers get the very same object back in these cases, not a copy.
        if (original == null || swaps == null || swaps.isEmpty()) return original;

        Schematic out = new Schematic(original.width(), original.height(), original.length());
        out.name = original.name;
        out.author = original.author;
        out.description = original.description;
        out.created = original.created;
        out.tags.addAll(original.tags);

        // Remap each distinct palette entry once and share the result across
        // sections.
        Map<BlockStateRef, BlockStateRef> remapped = new HashMap<>();
        // The memo is shared across sections, so each distinct palette entry is resolved once per
        // apply call.
        original.blocks().forEachSection((sx, sy, sz, section) ->
            out.blocks().putSection(sx, sy, sz, swapSection(section, swaps, remapped)));

        // Block entities and entities are copied unchanged.
        out.blockEntities().addAll(original.blockEntities());
        out.entities().addAll(original.entities());
        return out;
    }

    /** Swaps one section's palette, reusing its packed indices. */
    private static PalettedSection swapSection(PalettedSection section, BlockSwaps swaps,
                                               Map<BlockStateRef, BlockStateRef> memo) {
        List<BlockStateRef> palette = section.paletteView();
        List<BlockStateRef> next = null; // lazily copied, only if something changed
        for (int i = 0; i < palette.size(); i++) {
            BlockStateRef ref = palette.get(i);
            BlockStateRef swapped = memo.computeIfAbsent(ref, r -> swapRef(r, swaps));
            // This is an identity check. swapRef returns the same instance when nothing changes,
            // so != means "swapped".
            if (swapped != ref) {
                // The palette is copied only on the first change. Sections with nothing to swap
                // are returned as-is and stay shared with the original schematic.
                if (next == null) next = new ArrayList<>(palette);
                next.set(i, swapped);
            }
        }
        if (next == null) return section;
        // Palette size and order are unchanged, so the packed indices and bitsPerEntry stay valid.
        // Two originals mapped to one replacement leave duplicate palette entries.
        return PalettedSection.fromRaw(next, section.bitsPerEntry(), section.packedData());
    }

    /** The swapped ref for one palette entry, or the same instance if untouched. */
    private static BlockStateRef swapRef(BlockStateRef ref, BlockSwaps swaps) {
        String to = swaps.replacementFor(ref.id());
        if (to.equals(ref.id())) return ref;
        // Air always becomes the shared AIR ref, with no properties carried.
        if (BlockSwaps.AIR.equals(to)) return BlockStateRef.AIR;
        return new BlockStateRef(to, carryProperties(to, ref.properties()));
    }

    /**
     * Keeps only the {@code props} the replacement block actually defines.
     * An unparseable id drops all properties.
     */
    private static Map<String, String> carryProperties(String targetId, Map<String, String> props) {
        // Property-less refs skip the registry lookup entirely.
        if (props.isEmpty()) return Map.of();
        Identifier id = Identifier.tryParse(targetId);
        if (id == null) return Map.of();
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        StateDefinition<Block, BlockState> def = block.getStateDefinition();
        // Sorted keys give one canonical property order for the new ref.
        Map<String, String> kept = new TreeMap<>();
        for (Map.Entry<String, String> e : props.entrySet()) {
            Property<?> prop = def.getProperty(e.getKey());
            if (prop == null) continue;
            // Accept the value only if the target can hold it (type-safe parse).
            if (prop.getValue(e.getValue()).isPresent()) kept.put(e.getKey(), e.getValue());
        }
        return kept;
    }

    /** Whether {@code blockId} names a real block in the live registry. */
    public static boolean isKnownBlock(String blockId) {
        Identifier id = Identifier.tryParse(blockId);
        // tryParse yields null for a malformed id, which counts as unknown.
        return id != null && BuiltInRegistries.BLOCK.containsKey(id);
    }
}
