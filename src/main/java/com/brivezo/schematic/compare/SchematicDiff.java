package com.brivezo.schematic.compare;

import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-cell build-status state for one schematic, kept parallel to its
 * {@link SchematicBlocks} by storing one byte ({@link CellStatus} ordinal)
 * per cell, in 16x16x16 sections allocated lazily, plus running per-block
 * and total tallies.
 *
 * <p>This holds only state, never block identity (that still lives in
 * {@link SchematicBlocks}, untouched by status updates).
 */
public final class SchematicDiff {
    /**
     * values() returns a new array on every call; this one is cached to map stored ordinals back
     * to statuses.
     */
    private static final CellStatus[] STATUSES = CellStatus.values();

    private final Schematic schematic;
    private final int width;
    private final int height;
    private final int length;

    /**
     * Keyed by sectionKey; each value holds 4096 status ordinals indexed by localIndex. A cell in
     * a missing section reads as UNKNOWN.
     */
    private final Map<Long, byte[]> sections = new HashMap<>();
    /** Generation stamp of the last write to each section. */
    private final Map<Long, Long> sectionTouched = new HashMap<>();
    private final Map<String, Integer> requiredByBlock = new HashMap<>();
    private final Map<String, Integer> placedByBlock = new HashMap<>();
    private final Map<String, Integer> owedByBlock = new HashMap<>();

    private long requiredTotal;
    private long placedTotal;
    private long missingTotal;
    private long wrongBlockTotal;
    private long wrongStateTotal;
    private long extraTotal;

    /**
     * Cells that render as markers — WRONG_STATE, WRONG_BLOCK, and EXTRA.
     * Maintained on setStatus so the marker pass walks this set instead of
     * the whole volume. See cellKey for the packing.
     */
    private final Set<Long> marked = new HashSet<>();

    /** Placement version the current statuses were computed under. */
    private int placementVersion;

    /** Set by {@link #markInitialised}; cleared on {@link #reset} and
     *  {@link #clearInitialised}. */
    private boolean initialised;

    /** Set by {@link #setStatus} on any real status change and by
     *  {@link #reset}; consumers clear it once they've caught up. */
    private boolean dirty;

    /** Bumped on every write so a deferred consumer can tell whether
     *  anything changed since it last read. */
    private long generation;

    /**
     * Only the required tally is built here; no status section exists until setStatus writes a
     * status other than UNKNOWN.
     */
    public SchematicDiff(Schematic schematic, int placementVersion) {
        this.schematic = schematic;
        this.width = schematic.width();
        this.height = schematic.height();
        this.length = schematic.length();
        this.placementVersion = placementVersion;
        computeRequired();
    }

    /** Tally which non-air blocks the schematic needs — a pure read of
     *  {@link #schematic} that never touches the status grid. */
    private void computeRequired() {
        requiredByBlock.clear();
        long total = 0;
        SchematicBlocks blocks = schematic.blocks();
        for (String e : nonAirCells(blocks)) {
            requiredByBlock.merge(e, 1, Integer::sum);
            total++;
        }
        requiredTotal = total;
    }

    public Schematic schematic() { return schematic; }
    public int width() { return width; }
    public int height() { return height; }
    public int length() { return length; }

    public long volume() {
        return (long) width * height * length;
    }

    public int placementVersion() { return placementVersion; }

    /** The write-generation stamp — see the field comment. */
    public long generation() { return generation; }

    /** Generation stamp of the last write to this section (0 if never). */
    public long sectionGeneration(int sectionX, int sectionY, int sectionZ) {
        // Stamps are taken from generation after its increment, so they are at least 1 and 0 means
        // never written.
        return sectionTouched.getOrDefault(sectionKey(sectionX, sectionY, sectionZ), 0L);
    }

    public boolean isInitialised() { return initialised; }
    public void markInitialised() { this.initialised = true; }
    public void clearInitialised() { this.initialised = false; }

    public boolean isDirty() { return dirty; }
    public void clearDirty() { this.dirty = false; }

    /**
     * Re-arm for a fresh scan at a new placement — discards every section's
     * status and every running aggregate, keeping only the required tally,
     * and takes the new placement version.
     */
    public void reset(int newPlacementVersion) {
        // requiredByBlock and requiredTotal survive, since they depend only on the schematic's
        // blocks, not on statuses.
        sections.clear();
        sectionTouched.clear();
        placedByBlock.clear();
        owedByBlock.clear();
        marked.clear();
        extraTotal = 0;
        wrongStateTotal = 0;
        wrongBlockTotal = 0;
        missingTotal = 0;
        placedTotal = 0;
        placementVersion = newPlacementVersion;
        initialised = false;
        // Marked dirty and generation bumped so consumers notice the wipe; every sectionGeneration
        // now falls back to 0.
        dirty = true;
        generation++;
    }

    public CellStatus status(int x, int y, int z) {
        // >> 4 is arithmetic, so negative coordinates fall into the section below: x = −1 is in
        // section −1.
        byte[] sec = sections.get(sectionKey(x >> 4, y >> 4, z >> 4));
        if (sec == null) return CellStatus.UNKNOWN;
        return STATUSES[sec[localIndex(x, y, z)]];
    }

    /**
     * Write one cell's status, maintaining the running totals. A write equal
     * to the current status does nothing.
     */
    public void setStatus(int x, int y, int z, CellStatus status) {
        long key = sectionKey(x >> 4, y >> 4, z >> 4);
        byte[] sec = sections.get(key);
        if (sec == null) {
            // Reading an unallocated section already gives UNKNOWN, so no section is allocated for
            // it.
            if (status == CellStatus.UNKNOWN) return;
            // Zero-filled: until written, every cell reads as the status with ordinal 0.
            sec = new byte[4096];
            sections.put(key, sec);
        }
        int idx = localIndex(x, y, z);
        CellStatus old = STATUSES[sec[idx]];
        // Equal writes return before dirty, generation and tallies are touched, so repeating a
        // write can't double-count.
        if (old == status) return;
        // Ordinals must fit in a signed byte (0..127) to read back through STATUSES.
        sec[idx] = (byte) status.ordinal();
        dirty = true;
        generation++;
        sectionTouched.put(key, generation);

        // marked set flips on transitions across the marker boundary
        if (isMarked(old) != isMarked(status)) {
            // Only crossing the boundary changes the set: WRONG_BLOCK to EXTRA keeps the cell
            // marked.
            if (isMarked(status)) marked.add(cellKey(x, y, z));
            else marked.remove(cellKey(x, y, z));
        }

        BlockStateRef ref = schematic.blocks().get(x, y, z);
        // Air has no id to tally; only EXTRA counts for it, in extraTotal.
        if (ref.isAir()) {
            if (old == CellStatus.EXTRA) extraTotal--;
            if (status == CellStatus.EXTRA) extraTotal++;
            return;
        }
        // Retract the old bucket, then add the new: MISSING to CORRECT gives missingTotal −1,
        // owed[id] −1, placedTotal +1, placed[id] +1.
        applyDelta(ref.id(), old, -1);
        applyDelta(ref.id(), status, 1);
    }

    /**
     * Apply ±1 to the aggregate buckets for one cell in {@code status}.
     * The block-id-keyed maps drive {@link #buildMaterialList}; volume-wide
     * tallies ({@code missingTotal} et al.) update the headline counts.
     */
    private void applyDelta(String id, CellStatus status, int sign) {
        // UNKNOWN, EXTRA and any other status reach default and change nothing here.
        switch (status) {
            case CORRECT -> {
                placedTotal += sign;
                bump(placedByBlock, id, sign);
            }
            case MISSING -> {
                missingTotal += sign;
                bump(owedByBlock, id, sign);
            }
            case WRONG_BLOCK -> {
                wrongBlockTotal += sign;
                bump(owedByBlock, id, sign);
            }
            case WRONG_STATE -> {
                wrongStateTotal += sign;
                // the block is already there, just in the wrong state:
                // counted against completion, not against the material list
            }
            default -> {
                // no tally for other statuses
            }
        }
    }

    private static void bump(Map<String, Integer> map, String id, int sign) {
        int v = map.getOrDefault(id, 0) + sign;
        // Counts reaching zero are removed, so the maps hold only positive entries; a result below
        // zero is dropped, not stored.
        if (v <= 0) map.remove(id);
        else map.put(id, v);
    }

    /** Running count of EXTRA cells. */
    public long extraCount() { return extraTotal; }

    /** How many of this block the player still owes the schematic. */
    public int owedFor(String blockId) {
        return owedByBlock.getOrDefault(blockId, 0);
    }

    public int requiredFor(String blockId) {
        return requiredByBlock.getOrDefault(blockId, 0);
    }

    public long requiredTotal() { return requiredTotal; }
    public long placedTotal() { return placedTotal; }
    public long missingTotal() { return missingTotal; }
    public long wrongBlockTotal() { return wrongBlockTotal; }
    public long wrongStateTotal() { return wrongStateTotal; }

    /** Snapshot the current aggregates as a {@link MaterialList}. */
    public MaterialList buildMaterialList() {
        // Non-air cells in none of the four buckets are unknown: required 100, placed 60, missing
        // 20, wrong block 5, wrong state 5 leaves 10. Clamped at 0.
        long unknown = requiredTotal - placedTotal - missingTotal - wrongBlockTotal - wrongStateTotal;
        // Copies, so later setStatus calls don't change the snapshot; no extras are passed, so its
        // extras are empty.
        return new MaterialList(
                new HashMap<>(requiredByBlock),
                new HashMap<>(placedByBlock),
                new HashMap<>(owedByBlock),
                requiredTotal, placedTotal, missingTotal, wrongBlockTotal, wrongStateTotal, extraTotal,
                Math.max(0, unknown)
        );
    }

    /**
     * Snapshot tallies restricted to the slice {@code [lo, hi)} along
     * {@code axis} (schematic-local coords, clamped to the bounds). Counts
     * only cells inside the slice; an empty range yields an all-zero list.
     */
    public MaterialList buildMaterialList(SliceAxis axis, int lo, int hi) {
        // one per-cell walk re-deriving all tallies for the slice range —
        // the aggregate maps are whole-volume, so the slice can't reuse them
        Map<String, Integer> required = new HashMap<>();
        Map<String, Integer> placed = new HashMap<>();
        Map<String, Integer> owed = new HashMap<>();
        long reqT = 0, plT = 0, miss = 0, wrongBlk = 0, wrongSt = 0, ex = 0, unk = 0;
        SchematicBlocks blocks = schematic.blocks();
        // Defaults cover the whole volume; only the chosen axis is narrowed.
        int xLo = 0, xHi = width, yLo = 0, yHi = height, zLo = 0, zHi = length;
        switch (axis) {
            // With lo ≥ hi after clamping, the loops never run and every count is 0.
            case X -> { xLo = Math.max(0, lo); xHi = Math.min(width, hi); }
            case Y -> { yLo = Math.max(0, lo); yHi = Math.min(height, hi); }
            case Z -> { zLo = Math.max(0, lo); zHi = Math.min(length, hi); }
        }
        for (int y = yLo; y < yHi; y++)
            for (int z = zLo; z < zHi; z++)
                for (int x = xLo; x < xHi; x++) {
                    CellStatus st = status(x, y, z);
                    BlockStateRef ref = blocks.get(x, y, z);
                    if (ref.isAir()) {
                        // Air counts only toward extras, never toward required.
                        if (st == CellStatus.EXTRA) ex++;
                        continue;
                    }
                    String id = ref.id();
                    required.merge(id, 1, Integer::sum);
                    reqT++;
                    switch (st) {
                        case CORRECT -> { placed.merge(id, 1, Integer::sum); plT++; }
                        case MISSING -> { owed.merge(id, 1, Integer::sum); miss++; }
                        case WRONG_BLOCK -> { owed.merge(id, 1, Integer::sum); wrongBlk++; }
                        case WRONG_STATE -> wrongSt++;
                        // UNKNOWN, and EXTRA on a non-air cell, land in unknown, matching the
                        // whole-volume unknown derived as required minus the four buckets.
                        default -> unk++;
                    }
                }
        return new MaterialList(required, placed, owed, reqT, plT, miss, wrongBlk, wrongSt, ex, unk);
    }

    private static boolean isMarked(CellStatus st) {
        return st == CellStatus.WRONG_STATE || st == CellStatus.WRONG_BLOCK || st == CellStatus.EXTRA;
    }

    /**
     * Masking keeps each coordinate to 21 bits; forEachMarked decodes without sign extension, so
     * only cells with 0 ≤ coordinate < 2^21 come back unchanged.
     */
    private static long cellKey(int x, int y, int z) {
        // 21 bits per coordinate, packing into a 63-bit long (top bit unused):
        //   x: bits 42..62, y: bits 21..41, z: bits 0..20
        return ((long) (x & 0x1FFFFF) << 42)
             | ((long) (y & 0x1FFFFF) << 21)
             | (long) (z & 0x1FFFFF);
    }

    /**
     * Single iteration over the cells that need marker emission. The
     * consumer is called with each marked cell and returns {@code true}
     * to continue or {@code false} to stop.
     */
    public void forEachMarked(MarkedConsumer consumer) {
        // HashSet order is arbitrary. A consumer whose setStatus call adds or removes a marked
        // cell changes the set mid-iteration, which can throw ConcurrentModificationException.
        for (long key : marked) {
            int x = (int) ((key >>> 42) & 0x1FFFFF);
            int y = (int) ((key >>> 21) & 0x1FFFFF);
            int z = (int) (key & 0x1FFFFF);
            if (!consumer.accept(x, y, z, status(x, y, z))) return;
        }
    }

    /** Functional interface for {@link #forEachMarked}. */
    @FunctionalInterface
    public interface MarkedConsumer {
        /** @return {@code true} to continue, {@code false} to stop. */
        boolean accept(int x, int y, int z, CellStatus status);
    }

    /** Visit every allocated status section with sign-extended section coords. */
    public void forEachSection(SectionConsumer consumer) {
        for (var e : sections.entrySet()) {
            long k = e.getKey();
            // These raw 21-bit fields are sign-extended below so negative section numbers come
            // back: 0x1FFFFF becomes −1.
            int sx = (int) ((k >>> 42) & 0x1FFFFF);
            int sy = (int) ((k >>> 21) & 0x1FFFFF);
            int sz = (int) (k & 0x1FFFFF);
            consumer.accept(signExtend(sx), signExtend(sy), signExtend(sz), e.getValue());
        }
    }

    /** Per-section iterator (sign-extended section coords + raw byte[] of status ordinals). */
    @FunctionalInterface
    public interface SectionConsumer {
        void accept(int sectionX, int sectionY, int sectionZ, byte[] data);
    }

    /**
     * Overwrite one section's status grid with a previously-captured
     * snapshot; ignored unless it holds 16³ cells (idx =
     * {@code y*256 + z*16 + x}). Aggregates are not updated.
     */
    public void putSection(int sx, int sy, int sz, byte[] data) {
        // The array is stored as given, so later setStatus writes land in the caller's array too;
        // dirty is not set.
        if (data == null || data.length != 16 * 16 * 16) return;
        long key = sectionKey(sx, sy, sz);
        sections.put(key, data);
        sectionTouched.put(key, ++generation);
    }

    /**
     * Rebuild every running aggregate and the marked set from the stored
     * sections — for use after {@link #putSection} loads, which don't
     * maintain them.
     */
    public void recomputeAggregates() {
        // The required tally is left as is; only status-derived tallies restart.
        placedByBlock.clear();
        owedByBlock.clear();
        marked.clear();
        extraTotal = 0;
        wrongStateTotal = 0;
        wrongBlockTotal = 0;
        missingTotal = 0;
        placedTotal = 0;

        // Re-apply per-cell contributions.
        SchematicBlocks blocks = schematic.blocks();
        forEachNonAir(blocks, (x, y, z, ref) -> {
            CellStatus st = status(x, y, z);
            if (st == CellStatus.UNKNOWN) return;
            applyDelta(ref.id(), st, 1);
        });
        // EXTRA is counted from the raw sections, whatever the source block
        for (byte[] sec : sections.values()) {
            // Every EXTRA byte counts, whether its source cell is air or not.
            for (byte b : sec) if (STATUSES[b] == CellStatus.EXTRA) extraTotal++;
        }
        // Rebuild the marked set from the stored sections.
        forEachSection((sx, sy, sz, bytes) -> {
            // Decodes i as localIndex packs it: x = i & 15, z = (i >> 4) & 15, y = i >> 8; i = 300
            // is x 12, z 2, y 1.
            int baseX = sx << 4, baseY = sy << 4, baseZ = sz << 4;
            for (int i = 0; i < bytes.length; i++) {
                if (isMarked(STATUSES[bytes[i]])) {
                    marked.add(cellKey(baseX + (i & 0xF),
                                      baseY + ((i >> 8) & 0xF),
                                      baseZ + ((i >> 4) & 0xF)));
                }
            }
        });
        generation++;
    }

    /** Visit every non-air cell in the schematic block grid. */
    private void forEachNonAir(SchematicBlocks blocks, CellRefConsumer consumer) {
        blocks.forEachSection((sx, sy, sz, section) -> {
            int baseX = sx << 4, baseY = sy << 4, baseZ = sz << 4;
            // Edge sections reach past the schematic; the breaks clip them, so width 20 visits
            // only lx 0..3 in the second X section.
            for (int ly = 0; ly < 16; ly++) {
                int wy = baseY + ly;
                if (wy >= height) break;
                for (int lz = 0; lz < 16; lz++) {
                    int wz = baseZ + lz;
                    if (wz >= length) break;
                    for (int lx = 0; lx < 16; lx++) {
                        int wx = baseX + lx;
                        if (wx >= width) break;
                        BlockStateRef ref = section.get(lx, ly, lz);
                        if (!ref.isAir()) consumer.accept(wx, wy, wz, ref);
                    }
                }
            }
        });
    }

    /**
     * One list entry per non-air cell, so memory grows with the non-air count.
     */
    private List<String> nonAirCells(SchematicBlocks blocks) {
        List<String> ids = new ArrayList<>();
        forEachNonAir(blocks, (x, y, z, ref) -> ids.add(ref.id()));
        return ids;
    }

    private static long sectionKey(int sx, int sy, int sz) {
        // Pack section coords as 21 bits each: x at bit 42, y at 21, z at 0.
        return ((long) (sx & 0x1FFFFF) << 42)
             | ((long) (sy & 0x1FFFFF) << 21)
             | (long) (sz & 0x1FFFFF);
    }

    /** Per-cell sink for {@link #forEachNonAir}. */
    private interface CellRefConsumer {
        void accept(int x, int y, int z, BlockStateRef ref);
    }

    /**
     * Masking with 15 agrees with the >> 4 section split, negatives included; (3, 1, 2) gives 291.
     */
    private static int localIndex(int x, int y, int z) {
        // y-major: y*256 + z*16 + x
        return ((y & 15) * 16 + (z & 15)) * 16 + (x & 15);
    }

    private static int signExtend(int v) {
        // Copies bit 20 into the top 11 bits: 0x1FFFFF gives −1, 0x0FFFFF stays 1048575.
        return (v << 11) >> 11;
    }
}
