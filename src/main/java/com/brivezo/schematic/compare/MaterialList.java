package com.brivezo.schematic.compare;

import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The result of a build comparison: per-block required, placed and owed
 * counts, optional per-block extras, and the completion stats.
 *
 * <p>Two ways to build this, depending on where the data comes from:
 * <ul>
 *   <li>{@link #fromSchematic}: every non-air cell is owed exactly once, so
 *       every per-block count is the schematic's own block histogram and
 *       {@code placed} starts empty.</li>
 *   <li>{@link #fromReport}: reported owed counts and totals, with
 *       {@code placed = required − owed} per block.</li>
 * </ul>
 */
public final class MaterialList {
    /**
     * These maps are kept as passed, not copied here; withExtras hands the same required, placed
     * and owed maps to the new instance.
     */
    private final Map<String, Integer> required;
    private final Map<String, Integer> placed;
    private final Map<String, Integer> owed;
    private final Map<String, Integer> extras;
    private final long requiredTotal;
    private final long placedTotal;
    private final long missing;
    private final long wrongBlock;
    private final long wrongState;
    private final long extra;
    private final long unknown;

    MaterialList(Map<String, Integer> required, Map<String, Integer> placed, Map<String, Integer> owed,
                 long requiredTotal, long placedTotal, long missing, long wrongBlock, long wrongState,
                 long extra, long unknown) {
        this(required, placed, owed, requiredTotal, placedTotal, missing, wrongBlock, wrongState, extra, unknown, Map.of());
    }

    MaterialList(Map<String, Integer> required, Map<String, Integer> placed, Map<String, Integer> owed,
                 long requiredTotal, long placedTotal, long missing, long wrongBlock, long wrongState,
                 long extra, long unknown, Map<String, Integer> extras) {
        this.required = required;
        this.placed = placed;
        this.owed = owed;
        this.extras = extras;
        this.requiredTotal = requiredTotal;
        this.placedTotal = placedTotal;
        this.missing = missing;
        this.wrongBlock = wrongBlock;
        this.wrongState = wrongState;
        this.extra = extra;
        this.unknown = unknown;
    }

    /**
     * Comparison-flow construction from reported owed counts and totals.
     * The per-block required counts and the extras are taken from
     * {@code local}; owed entries that are null or non-positive are dropped.
     */
    public static MaterialList fromReport(MaterialList local, Map<String, Integer> owed,
                                          long requiredTotal, long placedTotal,
                                          long missing, long wrongBlock, long wrongState, long extra) {
        // A null report counts as empty; the copy keeps removeIf from changing the caller's map.
        Map<String, Integer> reportedOwed = new HashMap<>(owed == null ? Map.of() : owed);
        reportedOwed.entrySet().removeIf(e -> e.getValue() == null || e.getValue() <= 0);

        // placed = required − reported owed, per block, never below zero
        Map<String, Integer> placed = new HashMap<>();
        // Only blocks in local.required get a placed entry; an owed id the schematic never
        // required stays owed with no placed count.
        for (Map.Entry<String, Integer> e : local.required.entrySet()) {
            int stillOwed = reportedOwed.getOrDefault(e.getKey(), 0);
            // Required 10 and owed 3 gives placed 7; owed 12 gives 0, not −2.
            placed.put(e.getKey(), Math.max(0, e.getValue() - stillOwed));
        }

        // unknown=0: a report counts as fully scanned
        return new MaterialList(new HashMap<>(local.required), placed, reportedOwed,
                requiredTotal, placedTotal, missing, wrongBlock, wrongState, extra, 0L,
                new HashMap<>(local.extras));
    }

    /**
     * Upload-flow construction: every non-air cell counts once as required,
     * owed, and still unknown.
     */
    public static MaterialList fromSchematic(Schematic schematic) {
        Map<String, Integer> required = new HashMap<>();
        long total = 0;
        SchematicBlocks blocks = schematic.blocks();
        blocks.forEachSection((sx, sy, sz, section) -> {
            // 4096 cells per 16³ section, x fastest, then z, then y: i = 300 is x 12, y 1, z 2.
            for (int i = 0; i < 4096; i++) {
                int lx = i % 16;
                int lz = (i / 16) % 16;
                int ly = i / 256;
                BlockStateRef ref = section.get(lx, ly, lz);
                if (!ref.isAir()) required.merge(ref.id(), 1, Integer::sum);
            }
        });
        // Summed into a long so adding the per-block counts can't overflow.
        for (int n : required.values()) total += n;

        // nothing has been checked yet: every non-air cell starts as owed/unknown
        Map<String, Integer> owed = new HashMap<>(required);
        // Placed total is 0 and unknown equals the required total, so completion() is 0 and
        // fullyScanned() is false unless there are no non-air cells.
        return new MaterialList(required, new HashMap<>(), owed,
                total, 0, 0, 0, 0, 0, total);
    }

    /** One row for the UI: a block, how many are needed, placed, or still owed. */
    public record Entry(String blockId, int required, int placed, int owed, boolean extra) {
        public Entry(String blockId, int required, int placed, int owed) { this(blockId, required, placed, owed, false); }
    }

    /** A copy carrying the given per-block extras (surplus blocks); null means none. */
    public MaterialList withExtras(Map<String, Integer> extras) {
        // A null map becomes an empty one; a non-null map is stored as given.
        return new MaterialList(required, placed, owed, requiredTotal, placedTotal,
                missing, wrongBlock, wrongState, extra, unknown,
                extras == null ? Map.of() : extras);
    }

    /** Blocks the player still owes the schematic, most first. Positive extras
     *  are included as rows whose required and owed are the extra count. */
    public List<Entry> owedEntries() {
        List<Entry> rows = new ArrayList<>();
        for (var e : owed.entrySet()) {
            // Zero or negative counts produce no row.
            if (e.getValue() <= 0) continue;
            String id = e.getKey();
            rows.add(new Entry(id, required.getOrDefault(id, 0),
                    placed.getOrDefault(id, 0), e.getValue()));
        }
        for (var e : extras.entrySet()) {
            // An extra row has placed 0 and its count as both required and owed; one block id can
            // appear twice, once owed and once extra.
            if (e.getValue() > 0) rows.add(new Entry(e.getKey(), e.getValue(), 0, e.getValue(), true));
        }
        // Most owed first, ties by block id: oak 9, dirt 5, stone 5.
        rows.sort(Comparator.comparingInt(Entry::owed).reversed().thenComparing(Entry::blockId));
        return rows;
    }

    /**
     * All rows: required blocks alphabetically by block id, then the positive
     * extras, also alphabetically.
     */
    public List<Entry> allEntries() {
        List<Entry> rows = new ArrayList<>();
        // Sorted copy so rows come out alphabetically; fully placed blocks still get a row, with
        // owed 0.
        for (var e : new TreeMap<>(required).entrySet()) {
            String id = e.getKey();
            rows.add(new Entry(id, e.getValue(),
                    placed.getOrDefault(id, 0), owed.getOrDefault(id, 0)));
        }
        for (var e : new TreeMap<>(extras).entrySet()) {
            if (e.getValue() > 0) rows.add(new Entry(e.getKey(), e.getValue(), 0, e.getValue(), true));
        }
        return rows;
    }

    /** How many of this block are still owed to the schematic. */
    public int owedFor(String blockId) {
        return owed.getOrDefault(blockId, 0);
    }

    public int requiredFor(String blockId) {
        return required.getOrDefault(blockId, 0);
    }

    public long requiredTotal() { return requiredTotal; }
    public long placedTotal() { return placedTotal; }
    public long missing() { return missing; }
    public long wrongBlock() { return wrongBlock; }
    public long wrongState() { return wrongState; }
    public long extra() { return extra; }
    public long unknown() { return unknown; }

    /** Completion: correctly placed / required, 0..1 (1 when nothing is required). */
    public double completion() {
        // Nothing required reads as complete rather than dividing by zero; 30 placed of 120 gives
        // 0.25.
        return requiredTotal == 0 ? 1.0 : (double) placedTotal / requiredTotal;
    }

    /** True when no required cell is still unknown. */
    public boolean fullyScanned() { return unknown == 0; }
}
