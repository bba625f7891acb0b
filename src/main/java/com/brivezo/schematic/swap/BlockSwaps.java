package com.brivezo.schematic.swap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A persistent block-swap mapping: original block id → the block a builder
 * placed instead. Immutable — mutators return a new instance.
 *
 * <p>There is exactly one entry per original, mapping to its current
 * replacement. An entry whose original and replacement match is "not swapped"
 * and is never stored; {@link #of} enforces this.
 */
public final class BlockSwaps {

    /** The air block id. */
    public static final String AIR = "minecraft:air";

    /** The no-swap singleton. */
    public static final BlockSwaps EMPTY = new BlockSwaps(Map.of());

    private final Map<String, String> byOriginal;

    private BlockSwaps(Map<String, String> byOriginal) {
        this.byOriginal = byOriginal;
    }

    /**
     * Builds a normalised mapping from {@code raw}: ids are trimmed, null,
     * blank and identity entries are dropped, returning {@link #EMPTY} when
     * nothing remains. Key order is sorted.
     */
    public static BlockSwaps of(Map<String, String> raw) {
        if (raw == null || raw.isEmpty()) return EMPTY;
        // The TreeMap sorts keys, so equal mappings give the same iteration order and signature()
        // however they were built.
        Map<String, String> clean = new TreeMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            String from = e.getKey();
            String to = e.getValue();
            // Null ids are skipped before put. TreeMap rejects a null key.
            if (from == null || to == null) continue;
            from = from.trim();
            to = to.trim();
            // The check runs after trimming, so " a" → "a" is an identity entry and dropped.
            if (from.isEmpty() || to.isEmpty() || from.equals(to)) continue;
            // Two raw keys that trim to the same id collapse here. The one iterated later wins.
            clean.put(from, to);
        }
        return clean.isEmpty() ? EMPTY : new BlockSwaps(Collections.unmodifiableMap(clean));
    }

    /**
     * Returns a new mapping where {@code original} is now swapped to
     * {@code replacement}; any existing entry for {@code original} is
     * replaced. Re-picking the same replacement returns an equivalent mapping.
     */
    public BlockSwaps with(String original, String replacement) {
        // Insertion order here is irrelevant because of() re-sorts. of() also drops the entry when
        // replacement equals original or is null.
        Map<String, String> next = new LinkedHashMap<>(byOriginal);
        next.put(original, replacement);
        return of(next);
    }

    /** Returns a new mapping with {@code original} un-swapped (no-op if absent). */
    public BlockSwaps without(String original) {
        // This returns the same instance when absent, so BlockSwapService.apply sees an equal
        // mapping and does nothing.
        if (!byOriginal.containsKey(original)) return this;
        Map<String, String> next = new LinkedHashMap<>(byOriginal);
        next.remove(original);
        return of(next);
    }

    /**
     * The replacement for the file cell {@code originalId}, or
     * {@code originalId} itself when not swapped.
     */
    public String replacementFor(String originalId) {
        // The result is never null for a non-null argument.
        return byOriginal.getOrDefault(originalId, originalId);
    }

    /**
     * The first original whose current replacement is {@code currentId}, or
     * {@code null} when none.
     */
    public String originalOf(String currentId) {
        // "First" means lowest original in sorted key order. Several originals may share one
        // replacement.
        for (Map.Entry<String, String> e : byOriginal.entrySet()) {
            if (e.getValue().equals(currentId)) return e.getKey();
        }
        return null;
    }

    /**
     * <em>Every</em> original whose current replacement is {@code currentId}.
     */
    public List<String> originalsOf(String currentId) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : byOriginal.entrySet()) {
            if (e.getValue().equals(currentId)) out.add(e.getKey());
        }
        return out;
    }

    /** Whether {@code originalId} currently has a swap applied. */
    public boolean isSwapped(String originalId) {
        return byOriginal.containsKey(originalId);
    }

    /** The live, unmodifiable mapping (original → replacement). */
    public Map<String, String> asMap() {
        return byOriginal;
    }

    public int size() {
        return byOriginal.size();
    }

    public boolean isEmpty() {
        return byOriginal.isEmpty();
    }

    /**
     * A stable string signature of the mapping. Empty for the no-swap state.
     */
    public String signature() {
        // Example: {a:x → b:y, c:z → d:w} gives "a:x>b:y;c:z>d:w".
        if (byOriginal.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : byOriginal.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('>').append(e.getValue());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by content, so instances built separately from the same entries compare
        // equal.
        return o instanceof BlockSwaps other && byOriginal.equals(other.byOriginal);
    }

    @Override
    public int hashCode() {
        return byOriginal.hashCode();
    }

    @Override
    public String toString() {
        return "BlockSwaps" + byOriginal;
    }
}
