package com.brivezo.schematic.align;

import com.brivezo.client.render.BlockStateResolver;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.PalettedSection;
import com.brivezo.schematic.model.Schematic;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Locates a loaded schematic in the world by matching placed blocks.
 *
 * <p>The search anchors on placed blocks, never air:
 *
 * <ol>
 *   <li>{@link #scanChunk} — collect anchor-block hits from loaded chunks, in a
 *       packed long encoding;</li>
 *   <li>{@link AlignmentVote} — pair hits into origin votes per orientation;</li>
 *   <li>{@link #score} — verify candidates against a fixed-size sample set,
 *       computed once per plan in schematic-local coordinates;</li>
 *   <li>{@link #better} / {@link #isConfident} — rank and accept results.</li>
 * </ol>
 *
 * <p>Plans form a two-pass ladder. {@link Pass#BUILT} takes only blocks that
 * are not in the terrain set; {@link Pass#TERRAIN} takes the terrain blocks as
 * anchors.
 */
public final class AutoAlign {

    /** Maximum number of anchor block ids per plan. */
    private static final int MAX_ANCHOR_IDS = 4;
    /** Stop adding anchors once roughly this many anchor cells are covered. */
    private static final int ANCHOR_TARGET = 192;
    /** Below this many anchor cells a BUILT plan also takes terrain ids. */
    private static final int MIN_BUILT_ANCHORS = 32;
    /** Sample cap per anchor id. */
    private static final int MAX_ANCHORS_PER_ID = 4096;
    /** Ids more common than this end the BUILT pass's id selection. */
    private static final int MAX_ANCHOR_ID_COUNT = 20_000;
    /** Per-id accumulation cap during scanning; overflow thins by stride. */
    private static final int MAX_WORLD_HITS_PER_ID = 8000;
    /** {@link AlignmentVote} pair cap per anchor id. */
    private static final int MAX_PAIRS_PER_ID = 1_000_000;
    /** Candidates carried into scoring. */
    private static final int MAX_CANDIDATES = 64;
    /** Target cell samples per verify pass. */
    private static final int SCORE_SAMPLES = 2000;
    /** Minimum match ratio for a confident result. */
    private static final float MIN_RATIO = 0.30f;
    /** Match ratio required for a strong result. */
    private static final float STRONG_RATIO = 0.45f;
    /** Minimum matched cells for a confident result. */
    private static final int MIN_MATCHED = 8;
    /** Width of one distance band, in blocks. */
    private static final int DISTANCE_BAND = 8;

    /** Width of one quality grade. */
    private static final float QUALITY_BAND = 0.20f;
    /** Minimum checked samples (capped by the sample count) for a result. */
    private static final int MIN_CHECKED = 48;
    /** Coverage required for a strong result. */
    private static final float MIN_STRONG_COVERAGE = 0.5f;
    /** Coverage required for a complete result. */
    private static final float MIN_COMPLETE_COVERAGE = 0.9f;
    /** Width of one clash-rate grade. */
    private static final float CLASH_BAND = 0.20f;
    /**
     * Upper bound on void cells per plan.
     */
    private static final int VOID_SAMPLES = 400;

    private AutoAlign() {}

    /**
     * One verified placement hypothesis, built by {@link #score}.
     */
    public record Result(
            int originX, int originY, int originZ,
            Placement.Rotation rotation, boolean flipped,
            int matched, int exact, int sampled, int offered,
            Clash clash,
            /** Rounded distance in blocks from the candidate's center to the
             *  nearest {@link Nearby} point; zero when none are given. */
            int distance
    ) {
        /**
         * The ratio is over checked samples only, not all offered samples.
         */
        public float ratio() { return sampled == 0 ? 0f : matched / (float) sampled; }
        /** Rounded match percentage. */
        public int percent() { return Math.round(ratio() * 100f); }
        /** Fraction of the plan's samples that lay in loaded chunks. */
        public float coverage() {
            return offered == 0 ? 0f : sampled / (float) offered;
        }
        public int coveragePercent() { return Math.round(coverage() * 100f); }
        /** Less than half of the samples could be checked. */
        public boolean partial() {
            return coverage() < 0.5f;
        }
        /** High match ratio over at least half of the samples. */
        public boolean strong() {
            return ratio() >= STRONG_RATIO && coverage() >= MIN_STRONG_COVERAGE;
        }
        /** Block matches plus exact state matches. */
        public int weight() { return matched + exact; }
        /**
         * Scores 0..1 because exact never exceeds matched, and matched never exceeds sampled. For
         * example, 100 sampled, 80 matched and 40 exact gives 120 / 200 = 0.6.
         */
        public float quality() {
            return sampled == 0 ? 0f : weight() / (2f * sampled);
        }
        /**
         * Grades in 0.2 steps: 0.6 is grade 3, 0.79 is grade 3, 0.81 is grade 4, and 1.0 is grade
         * 5.
         */
        int grade() { return (int)(quality() / QUALITY_BAND); }
        /** Every checked sample matched and nearly all samples were checked. */
        public boolean complete() {
            // Needs every checked sample to match, with at least 90% of samples checked.
            return matched > 0 && matched == sampled
                    && coverage() >= MIN_COMPLETE_COVERAGE;
        }
        /**
         * Distances 0..7 share band 0, 8..15 band 1, so small distance differences do not outrank
         * weight.
         */
        int band() { return distance / DISTANCE_BAND; }
    }

    /**
     * Clash evidence: air cells next to the build's blocks, checked for
     * non-air blocks in the world.
     */
    public record Clash(int violations, int checked) {
        public static final Clash UNKNOWN = new Clash(0, 0);

        public float rate() { return checked == 0 ? 0f : violations / (float) checked; }
        int grade() { return (int)(rate() / CLASH_BAND); }
    }

    /** A point in doubled block coordinates, so box centers stay exact. */
    public record Nearby(int x2, int y2, int z2) {
        public static Nearby of(BlockPos pos) {
            return new Nearby(pos.getX() * 2, pos.getY() * 2, pos.getZ() * 2);
        }

        /** The center of a block box, in doubled coordinates. */
        public static Nearby ofBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            // The sum of min and max is twice the center. A box from 0 to 3 gives 3, a center of
            // 1.5.
            return new Nearby(minX + maxX, minY + maxY, minZ + maxZ);
        }

        double distanceTo(int px2, int py2, int pz2) {
            // Halving turns doubled coordinates back into blocks.
            double dx = (px2 - x2) / 2.0;
            double dy = (py2 - y2) / 2.0;
            double dz = (pz2 - z2) / 2.0;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /**
     * Search pass, selecting which blocks may serve as anchors.
     */
    public enum Pass {
        /** Blocks outside the terrain set. */
        BUILT,
        /** Blocks in the terrain set. */
        TERRAIN;

        /**
         * Null ends the ladder after TERRAIN.
         */
        public Pass next() { return this == BUILT ? TERRAIN : null; }

        boolean accepts(Block block) {
            // BUILT accepts blocks outside the terrain set and TERRAIN accepts blocks inside it.
            return TERRAIN_BLOCKS.contains(block) == (this == TERRAIN);
        }

        int maxIdCount() {
            // TERRAIN has no count limit, so common terrain ids are never cut off.
            return this == TERRAIN ? Integer.MAX_VALUE : MAX_ANCHOR_ID_COUNT;
        }
    }

    /**
     * Everything derived from one schematic for a pass: anchor ids, their
     * world blocks, schematic-local anchor positions, verify samples, void
     * samples and the orientations worth voting for.
     */
    public record Plan(
            List<AnchorId> ids,
            Map<Block, Integer> anchorBlocks,
            List<long[]> anchors,
            long[] samples,
            long[] voidSamples,
            List<AlignmentVote.Orientation> orientations
    ) {
        public boolean isEmpty() { return ids.isEmpty() || samples.length == 0; }
    }

    /** A selected anchor id and its cell count in the schematic. */
    public record AnchorId(String id, int count) {}

    /** Counts the non-air cells of each block id in the schematic. */
    public static Map<String, Integer> countIds(Schematic schem) {
        Map<String, Integer> counts = new HashMap<>();
        schem.blocks().forEachSection((sx, sy, sz, section) ->
                forEachCell(section, (lx, ly, lz, ref) -> counts.merge(ref.id(), 1, Integer::sum)));
        return counts;
    }

    /** Builds one pass's plan from a census of block ids. */
    public static Plan plan(Schematic schem, Map<String, Integer> counts, Pass pass, Set<String> exclude) {
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
        // Ids with equal counts keep the map's iteration order.
        ranked.sort(Comparator.comparingInt(Map.Entry::getValue)); // rarest first
        List<AnchorId> ids = pickIds(ranked, pass, exclude);
        if (ids.isEmpty()) return new Plan(List.of(), Map.of(), List.of(), new long[0], new long[0], List.of());

        Map<Block, Integer> blocks = new HashMap<>();
        // When two ids resolve to the same Block, the rarer id keeps the index, and world hits for
        // that block all go to it.
        for (int i = 0; i < ids.size(); i++) blocks.putIfAbsent(blockOf(ids.get(i).id()), i);

        return new Plan(ids, blocks, collectAnchors(schem, ids), sampleCells(schem),
                voidCells(schem), orientations(schem));
    }

    /** The turns worth voting for this build: all of them when any block's
     *  state changes under rotation or mirroring, otherwise one per distinct
     *  footprint, in the original order. */
    public static List<AlignmentVote.Orientation> orientations(Schematic schem) {
        // When any state turns with the build, the same footprint under a different turn expects
        // different states, so no orientation is dropped.
        if (hasTurnableBlocks(schem)) return AlignmentVote.ALL_ORIENTATIONS;
        List<AlignmentVote.Orientation> out = new ArrayList<>(AlignmentVote.ALL_ORIENTATIONS.size());
        for (AlignmentVote.Orientation o : AlignmentVote.ALL_ORIENTATIONS) {
            boolean duplicate = false;
            for (AlignmentVote.Orientation kept : out) {
                // Three corners fix the whole grid mapping, so orientations that agree on them
                // place every cell alike. For a 1x1 footprint, all of them collapse into the first
                // one.
                duplicate = sameFootprint(o, kept, schem.width(), schem.length());
                if (duplicate) break;
            }
            if (!duplicate) out.add(o);
        }
        return out;
    }

    private static boolean sameFootprint(
            AlignmentVote.Orientation a, AlignmentVote.Orientation b, int width, int length
    ) {
        return at(a, width, length, 0, 0).equals(at(b, width, length, 0, 0))
                && at(a, width, length, width - 1, 0).equals(at(b, width, length, width - 1, 0))
                && at(a, width, length, 0, length - 1).equals(at(b, width, length, 0, length - 1));
    }

    private static FootprintTransform.XZ at(
            AlignmentVote.Orientation o, int width, int length, int x, int z
    ) {
        return FootprintTransform.apply(o.rotation(), o.flipped(), width, length, x, z);
    }

    /** True when any non-air palette state changes under a clockwise turn or
     *  a left-right mirror. */
    private static boolean hasTurnableBlocks(Schematic schem) {
        Set<BlockStateRef> seen = new HashSet<>();
        // An array so the lambda can set the flag. Each later section returns at once, since the
        // walk itself cannot be stopped.
        boolean[] turnable = {false};
        schem.blocks().forEachSection((sx, sy, sz, section) -> {
            if (turnable[0]) return;
            for (BlockStateRef ref : section.paletteView()) {
                // Each distinct state is resolved once across all sections.
                if (ref.isAir() || !seen.add(ref)) continue;
                BlockState state = BlockStateResolver.resolve(ref);
                if (state.rotate(Rotation.CLOCKWISE_90) != state
                        || state.mirror(Mirror.LEFT_RIGHT) != state) {
                    turnable[0] = true;
                    return;
                }
            }
        });
        return turnable[0];
    }

    /** The configured search radius in chunks, raised to at least this
        schematic's footprint in chunks. */
    public static int searchRadiusChunks(Schematic schem) {
        return searchRadiusChunks(schem.width(), schem.length(), ConfigManager.get().autoAlignRadius);
    }

    static int searchRadiusChunks(int width, int length, int configured) {
        // Rounds the larger side up to whole chunks. For example, 40 blocks gives 55 / 16 = 3.
        int footprint = (Math.max(width, length) + 15) / 16;
        return Math.max(configured, footprint);
    }

    /**
     * Judge one candidate: returns its scored {@link Result}, or null when
     * scoring gave nothing.
     */
    public static Result judge(
            Schematic schem, Level level, AlignmentVote.Candidate c, Plan plan,
            List<Nearby> nearby
    ) {
        Result r = score(schem, level, c, plan, nearby);
        // A complete result is the best find, so it is kept like any other.
        return r;
    }

    /**
     * Scores one placement unconditionally (null only when too little is
     * visible to say anything).
     */
    public static Result scoreCurrent(
            Schematic schem, Level level, AlignmentVote.Candidate current, Plan plan,
            List<Nearby> nearby
    ) {
        return score(schem, level, current, plan, nearby);
    }

    /** True when a result has enough matched cells and a high enough ratio. */
    public static boolean isConfident(Result r) {
        return r != null && r.matched() >= MIN_MATCHED && r.ratio() >= MIN_RATIO;
    }

    /** Writes a result's rotation, flip and origin into the loaded schematic's
     *  placement. */
    public static void apply(LoadedSchematic loaded, Result r) {
        Placement p = loaded.placement();
        p.setRotation(r.rotation());
        p.setFlipped(r.flipped());
        p.setOrigin(r.originX(), r.originY(), r.originZ());
    }

    /**
     * True when {@code a} is a better result than {@code b}: strong first,
     * then quality grade, distance band, clash grade, weight, exact matches
     * and ratio.
     */
    public static boolean better(Result a, Result b) {
        // a must not be null; only b may be null, and a null b always loses.
        if (b == null) return true;
        if (a.strong() != b.strong()) return a.strong();
        if (a.grade() != b.grade()) return a.grade() > b.grade();
        // Nearer wins only across 8-block bands; within a band the later criteria decide.
        if (a.band() != b.band()) return a.band() < b.band();
        if (a.clash().grade() != b.clash().grade())
            return a.clash().grade() < b.clash().grade();
        if (a.weight() != b.weight()) return a.weight() > b.weight();
        if (a.exact() != b.exact()) return a.exact() > b.exact();
        return a.ratio() > b.ratio();
    }

    /** Picks the rarest ids the pass accepts; a BUILT pass with too few anchor
     *  cells then also takes ids of any kind. */
    private static List<AnchorId> pickIds(
            List<Map.Entry<String, Integer>> ranked, Pass pass, Set<String> exclude
    ) {
        List<AnchorId> picked = new ArrayList<>();
        int anchors = addIds(picked, ranked, pass, exclude, pass::accepts);
        if (pass == Pass.BUILT && anchors < MIN_BUILT_ANCHORS) {
            // The fallback accepts terrain ids too. The BUILT count limit and the budgets left
            // over from the first round still apply.
            addIds(picked, ranked, pass, exclude, block -> true);
        }
        return picked;
    }

    /** Adds eligible ids in rarity order until the id or anchor-cell budget is
        spent, or an id exceeds the pass's count limit. Returns the anchor cells
        represented by all picked ids. */
    private static int addIds(
            List<AnchorId> picked, List<Map.Entry<String, Integer>> ranked, Pass pass,
            Set<String> exclude, Predicate<Block> accepts
    ) {
        Set<String> already = new HashSet<>();
        int total = 0;
        // Earlier picks count toward both budgets, each capped at MAX_ANCHORS_PER_ID as
        // collectAnchors caps them.
        for (AnchorId id : picked) {
            already.add(id.id());
            total += Math.min(id.count(), MAX_ANCHORS_PER_ID);
        }
        for (Map.Entry<String, Integer> e : ranked) {
            // Budgets are checked before each add, so one id can overshoot the target. A first id
            // with 500 cells covers 192 on its own.
            if (picked.size() >= MAX_ANCHOR_IDS || total >= ANCHOR_TARGET) break;
            // ranked is ascending, so every later id is at least as common and the loop can stop.
            if (e.getValue() > pass.maxIdCount()) break;
            if (already.contains(e.getKey()) || exclude.contains(e.getKey())) continue;
            Block block = blockOf(e.getKey());
            // AIR is never an anchor.
            if (block == Blocks.AIR || !accepts.test(block)) continue;
            picked.add(new AnchorId(e.getKey(), e.getValue()));
            total += Math.min(e.getValue(), MAX_ANCHORS_PER_ID);
        }
        return total;
    }

    /** Each selected id's positions in schematic-local packed form, thinned by
     *  a fixed per-id stride so roughly {@link #MAX_ANCHORS_PER_ID} remain. */
    private static List<long[]> collectAnchors(Schematic schem, List<AnchorId> ids) {
        List<LongArrayList> out = new ArrayList<>();
        int[] stride = new int[ids.size()];
        int[] seen = new int[ids.size()];
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            out.add(new LongArrayList());
            // Counts below 4096 give stride 1 and keep every cell. max(1, ...) also keeps the
            // modulo from dividing by zero.
            stride[i] = Math.max(1, ids.get(i).count() / MAX_ANCHORS_PER_ID);
            index.putIfAbsent(ids.get(i).id(), i);
        }

        schem.blocks().forEachSection((sx, sy, sz, section) -> {
            if (!sectionMayHold(section, index.keySet())) return;
            forEachCell(section, (lx, ly, lz, ref) -> {
                Integer k = index.get(ref.id());
                if (k == null) return;
                // Keeps every stride-th cell of this id in section order. For example, a count of
                // 10000 gives stride 2 and keeps 5000 cells, so the result only approaches the
                // cap.
                if (seen[k]++ % stride[k] != 0) return;
                out.get(k).add(AlignmentVote.pack(sx << 4 | lx, sy << 4 | ly, sz << 4 | lz));
            });
        });

        return toArrays(out);
    }

    /** Converts each list to an array, keeping the order. */
    public static List<long[]> toArrays(List<LongArrayList> lists) {
        List<long[]> out = new ArrayList<>(lists.size());
        for (LongArrayList list : lists) out.add(list.toLongArray());
        return out;
    }

    /**
     * Accumulator the scanner feeds chunk by chunk. Capped per id; when a list
     * hits the cap it thins in place by halving, which keeps points spread
     * across the whole scanned volume.
     */
    public static final class WorldHits {
        private final LongArrayList[] lists;
        private final int[] stride;
        private final int[] seen;

        public WorldHits(int anchorIds) {
            lists = new LongArrayList[anchorIds];
            stride = new int[anchorIds];
            seen = new int[anchorIds];
            for (int i = 0; i < anchorIds; i++) {
                lists[i] = new LongArrayList();
                stride[i] = 1;
            }
        }

        void add(int id, long pos) {
            // seen counts every offered hit, including skipped ones, so the stride applies across
            // chunks. After one thin (stride 2), only every second hit for that id is stored.
            if (seen[id]++ % stride[id] != 0) return;
            LongArrayList list = lists[id];
            list.add(pos);
            if (list.size() >= MAX_WORLD_HITS_PER_ID) thin(id);
        }

        private void thin(int id) {
            LongArrayList list = lists[id];
            int keep = 0;
            // Keeps the entries at even indices, halving 8000 hits to 4000. Doubling the stride
            // then makes later hits arrive at the same thinner density. Each further cap halves
            // again, so the stride goes 1, 2, 4, 8.
            for (int i = 0; i < list.size(); i += 2) list.set(keep++, list.getLong(i));
            list.size(keep);
            stride[id] *= 2;
        }

        public int count() {
            int n = 0;
            for (LongArrayList l : lists) n += l.size();
            return n;
        }

        public List<long[]> toArrays() {
            List<long[]> out = new ArrayList<>(lists.length);
            for (LongArrayList l : lists) out.add(l.toLongArray());
            return out;
        }
    }

    @FunctionalInterface
    private interface CellConsumer { void accept(int x, int y, int z, BlockStateRef ref); }

    private static void forEachCell(PalettedSection section, CellConsumer consumer) {
        if (section.isEmpty()) return;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockStateRef ref = section.get(x, y, z);
                    if (!ref.isAir()) consumer.accept(x, y, z, ref);
                }
            }
        }
    }

    private static boolean sectionMayHold(PalettedSection section, Set<String> ids) {
        // A section with no selected palette id cannot hold an anchor.
        for (BlockStateRef ref : section.paletteView()) {
            if (ids.contains(ref.id())) return true;
        }
        return false;
    }

    /**
     * Scans one loaded world chunk for anchor blocks, appending their packed
     * positions into {@code out}. Sections that are empty or whose palette
     * cannot hold an anchor block are skipped.
     *
     * @return false when the chunk is not loaded
     */
    public static boolean scanChunk(
            Level level, int cx, int cz, Plan plan, WorldHits out
    ) {
        // Returns null rather than loading the chunk. A false return leaves out unchanged.
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null) return false;

        Map<Block, Integer> index = plan.anchorBlocks();
        LevelChunkSection[] sections = chunk.getSections();
        int minY = chunk.getMinY();

        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || section.hasOnlyAir()) continue;
            // Palette check that skips sections which cannot hold any anchor block.
            if (!section.maybeHas(state -> index.containsKey(state.getBlock()))) continue;
            // Sections are indexed bottom-up from the chunk's minimum Y, 16 blocks each.
            int baseX = cx << 4, baseY = minY + (i << 4), baseZ = cz << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        Integer id = index.get(section.getBlockState(x, y, z).getBlock());
                        if (id != null) out.add(id, AlignmentVote.pack(baseX + x, baseY + y, baseZ + z));
                    }
                }
            }
        }
        return true;
    }

    public static int maxPairsPerId() { return MAX_PAIRS_PER_ID; }

    public static int maxCandidates() { return MAX_CANDIDATES; }

    /**
     * Verify one placement: counts sampled cells whose world block matches the
     * schematic's block under this orientation, and those whose state matches
     * exactly. Cells outside loaded chunks abstain. Returns null when nothing
     * matched or too few samples could be checked.
     */
    private static Result score(
            Schematic schem, Level level, AlignmentVote.Candidate c, Plan plan,
            List<Nearby> nearby
    ) {
        long[] samples = plan.samples();
        Rotation vRot = PlacementTransform.vanillaRotation(c.rotation());
        Mirror vMir = PlacementTransform.vanillaMirror(c.flipped());
        // Expected states resolved on first use.
        Map<BlockStateRef, BlockState> expectedCache = new HashMap<>();

        int width = schem.width();
        int length = schem.length();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int matched = 0;
        int exact = 0;
        int checked = 0;
        for (long s : samples) {
            int sx = AlignmentVote.x(s);
            int sy = AlignmentVote.y(s);
            int sz = AlignmentVote.z(s);
            FootprintTransform.XZ f = FootprintTransform.apply(c.rotation(), c.flipped(), width, length, sx, sz);
            p.set(c.originX() + f.x(), c.originY() + sy, c.originZ() + f.z());
            // Unloaded cells are left out of checked, so ratio() covers only what was seen.
            // coverage() reports how much was left out.
            if (!level.isLoaded(p)) continue; // abstain, never count
            checked++;

            // Keyed by schematic state. The rotation and mirror are fixed for this call, so each
            // distinct state resolves once per candidate.
            BlockState expected = expectedCache.computeIfAbsent(schem.blocks().get(sx, sy, sz),
                    ref -> PlacementTransform.expectedBlockState(ref, vRot, vMir));
            BlockState actual = level.getBlockState(p);
            // A block match ignores properties such as facing. Block states are shared instances,
            // so identity below means every property matches too.
            if (actual.getBlock() == expected.getBlock()) {
                matched++;
                if (actual == expected) exact++;
            }
        }
        // The check floor is the smaller of 48 and the sample count, so a build with 30 samples
        // can pass once all 30 are checked. A result also needs at least one matched cell.
        if (matched == 0 || checked < Math.min(MIN_CHECKED, samples.length)) return null;
        return new Result(
                c.originX(), c.originY(), c.originZ(),
                c.rotation(), c.flipped(),
                matched, exact, checked, samples.length,
                clash(schem, level, c, plan.voidSamples()),
                distanceFrom(schem, c, nearby)
        );
    }

    /** Counts the candidate's void samples that hold a non-air block in the
     *  world. Unloaded cells abstain. */
    private static Clash clash(
            Schematic schem, Level level, AlignmentVote.Candidate c, long[] voids
    ) {
        // With no void samples, UNKNOWN has rate 0 and grade 0, the same as no clashes at all.
        if (voids.length == 0) return Clash.UNKNOWN;
        int width = schem.width();
        int length = schem.length();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int violations = 0;
        int checked = 0;
        for (long s : voids) {
            FootprintTransform.XZ f = FootprintTransform.apply(c.rotation(), c.flipped(),
                    width, length, AlignmentVote.x(s), AlignmentVote.z(s));
            p.set(c.originX() + f.x(), c.originY() + AlignmentVote.y(s), c.originZ() + f.z());
            if (!level.isLoaded(p)) continue;
            checked++;
            if (!level.getBlockState(p).isAir()) violations++;
        }
        return new Clash(violations, checked);
    }

    /**
     * Rounded distance from the center of the candidate's rotated bounding box
     * to the nearest {@link Nearby} point; zero when none are given.
     */
    private static int distanceFrom(
            Schematic schem, AlignmentVote.Candidate c, List<Nearby> nearby
    ) {
        // Without points every candidate gets distance 0 and band 0, and distance plays no part in
        // ranking.
        if (nearby.isEmpty()) return 0;
        // Quarter turns swap the footprint's width and length.
        boolean swap = c.rotation() == Placement.Rotation.CW_90 || c.rotation() == Placement.Rotation.CW_270;
        int worldW = swap ? schem.length() : schem.width();
        int worldL = swap ? schem.width() : schem.length();
        // Doubled center of the box from origin to origin + size - 1. For example, origin 10 and
        // width 5 gives 24, which is block 12.
        int cx2 = c.originX() * 2 + worldW - 1;
        int cy2 = c.originY() * 2 + schem.height() - 1;
        int cz2 = c.originZ() * 2 + worldL - 1;
        double best = Double.MAX_VALUE;
        for (Nearby point : nearby) best = Math.min(best, point.distanceTo(cx2, cy2, cz2));
        return (int) Math.round(best);
    }

    /** Up to about {@link #VOID_SAMPLES} schematic-local air cells that touch a
     *  stride-sampled block of the build. */
    private static long[] voidCells(Schematic schem) {
        long total = schem.blockCount();
        // Visits about four blocks per wanted void cell. For example, 16000 blocks gives stride 10
        // and about 1600 blocks visited, each offering up to six air neighbours.
        int stride = (int) Math.max(1, total / (VOID_SAMPLES * 4L));
        LongOpenHashSet found = new LongOpenHashSet(VOID_SAMPLES * 2);
        int width = schem.width();
        int height = schem.height();
        int length = schem.length();
        int[] seen = {0};

        schem.blocks().forEachSection((sx, sy, sz, section) ->
                forEachCell(section, (lx, ly, lz, ref) -> {
                    // Once 400 cells are found, the check stops before seen increments, and the
                    // rest of the walk does nothing.
                    if (found.size() >= VOID_SAMPLES || seen[0]++ % stride != 0) return;
                    int x = sx << 4 | lx;
                    int y = sy << 4 | ly;
                    int z = sz << 4 | lz;
                    for (Direction d : DIRECTIONS) {
                        int nx = x + d.getStepX();
                        int ny = y + d.getStepY();
                        int nz = z + d.getStepZ();
                        if (nx < 0 || ny < 0 || nz < 0 || nx >= width || ny >= height || nz >= length) continue;
                        // Only air inside the bounds counts. The hash set drops a cell shared by
                        // two sampled blocks.
                        if (!schem.blocks().get(nx, ny, nz).isAir()) continue;
                        found.add(AlignmentVote.pack(nx, ny, nz));
                    }
                }));

        return found.toLongArray();
    }

    private static final Direction[] DIRECTIONS = Direction.values();

    /** About {@link #SCORE_SAMPLES} non-air schematic-local cells, stride-thinned
     *  over the whole shape. */
    private static long[] sampleCells(Schematic schem) {
        long total = schem.blockCount();
        // Sample counts run from 2000 up to just under 4000. For example, 3999 cells gives stride
        // 1 and all 3999 are kept, while 4000 gives stride 2 and 2000 are kept.
        int stride = (int) Math.max(1, total / SCORE_SAMPLES);
        LongArrayList out = new LongArrayList(SCORE_SAMPLES + 16);
        int[] seen = {0};

        schem.blocks().forEachSection((sx, sy, sz, section) ->
                forEachCell(section, (lx, ly, lz, ref) -> {
                    if (seen[0]++ % stride != 0) return;
                    out.add(AlignmentVote.pack(sx << 4 | lx, sy << 4 | ly, sz << 4 | lz));
                }));

        return out.toLongArray();
    }

    /** Natural terrain blocks: anchors only for the TERRAIN pass. */
    private static final Set<Block> TERRAIN_BLOCKS = Set.of(
            Blocks.STONE, Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT,
            Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MYCELIUM, Blocks.DEEPSLATE,
            Blocks.GRAVEL, Blocks.SAND, Blocks.RED_SAND, Blocks.SANDSTONE,
            Blocks.CLAY, Blocks.WATER, Blocks.LAVA, Blocks.ANDESITE,
            Blocks.DIORITE, Blocks.GRANITE, Blocks.TUFF, Blocks.CALCITE,
            Blocks.NETHERRACK, Blocks.END_STONE, Blocks.BASALT, Blocks.BLACKSTONE,
            Blocks.SNOW, Blocks.SNOW_BLOCK, Blocks.ICE, Blocks.PACKED_ICE,
            // Terrain vegetation.
            Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.FERN, Blocks.LARGE_FERN,
            Blocks.DEAD_BUSH, Blocks.SEAGRASS);

    private static Block blockOf(String id) {
        BlockState state = BlockStateResolver.resolve(new BlockStateRef(id));
        return state.getBlock();
    }
}
