package com.brivezo.schematic.align;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * One running auto-align: schematic identity, where it was run from, the state
 * machine, and the latest result.
 */
public final class AutoAlignJob {
    /** The states of a run; the last four are terminal. */
    public enum Phase {
        ANALYSING, SCANNING, MATCHING, CHECKING,
        DONE, UNCHANGED, FAILED, CANCELLED;

        public boolean finished() {
            return this == DONE || this == UNCHANGED || this == FAILED || this == CANCELLED;
        }
    }

    /**
     * Re-plans allowed per pass when a scan finds no hits at all; nextPassOrFail resets the count
     * for each pass.
     */
    private static final int MAX_REPLANS = 2;

    /** Time each tick may spend scanning chunks or judging candidates. */
    private static final long TICK_BUDGET_NANOS = 3_000_000L;

    // Progress is split into bands: scanning advances from SCAN_START to
    // MATCH_START, matching sits at MATCH_START, checking runs from CHECK_START to 1.
    private static final float SCAN_START = 0.15f;
    private static final float MATCH_START = 0.75f;
    private static final float CHECK_START = 0.85f;

    // The schematic is identified by id.
    private final int schematicId;
    private final String displayName;
    /** Where the player stood when the run started; the scan spreads out from here. */
    private final BlockPos centre;
    private final Schematic schematic;
    /** The placement as it stands, as a candidate. */
    private final AlignmentVote.Candidate current;
    /** The player's position and the current placement's bounds, handed to scoring. */
    private final List<AutoAlign.Nearby> nearby;

    /**
     * Volatile so a read from any thread sees the latest phase, pass and progress.
     */
    private volatile Phase phase = Phase.ANALYSING;
    private volatile AutoAlign.Pass pass = AutoAlign.Pass.BUILT;
    private volatile float progress;

    /**
     * Set only just before DONE or UNCHANGED, so it stays null for FAILED and CANCELLED.
     */
    private AutoAlign.Result result;
    /** Set once this run's outcome message has been claimed. */
    private final AtomicBoolean outcomeClaimed = new AtomicBoolean();

    /** Id -> count in the schematic; computed once and kept across passes. */
    private Map<String, Integer> counts;
    /**
     * Non-null while a worker task is outstanding; take() clears it so the next phase can queue
     * its own.
     */
    private CompletableFuture<?> pending;

    // Analysing.
    private AutoAlign.Plan plan;

    // Scanning.
    private List<long[]> chunks;
    private int nextChunk;
    private int chunksTotal;
    private int chunksDone;
    private List<long[]> missed;
    private boolean retried;
    private AutoAlign.WorldHits hits;
    /** Anchor ids that found no hits in the world; handed to later plans. */
    private final Set<String> barren = new HashSet<>();

    // Match / check.
    private int replans;
    private List<AlignmentVote.Candidate> candidates;
    private int candidatesDone;
    private AutoAlign.Result best;
    /** The placement exactly as it stands, scored so a newly-found one must beat it. */
    private AutoAlign.Result baseline;
    /** Whether {@link #baseline} has been scored yet. */
    private boolean baselineDone;

    AutoAlignJob(LoadedSchematic loaded, BlockPos centre) {
        this.schematicId = loaded.id();
        this.displayName = loaded.displayName();
        this.schematic = loaded.schematic();
        this.centre = centre.immutable();
        Placement p = loaded.placement();
        this.current = new AlignmentVote.Candidate(
                p.originX, p.originY, p.originZ, p.rotation, p.flipped, 0);
        DiffScanner.WorldBounds where = DiffScanner.worldBounds(loaded);
        this.nearby = List.of(
                AutoAlign.Nearby.of(centre),
                AutoAlign.Nearby.ofBox(where.minX(), where.minY(), where.minZ(),
                        where.maxX(), where.maxY(), where.maxZ()));
    }

    // --- Accessors -------------------------------------------------------

    public Phase phase() { return phase; }
    public AutoAlign.Pass pass() { return pass; }
    public float progress() { return progress; }
    /**
     * Progress is clamped before rounding, so 0.754 shows as 75 and an overshoot never shows past
     * 100.
     */
    public int percent() { return Math.round(Math.clamp(progress, 0.0f, 1.0f) * 100f); }
    public int schematicId() { return schematicId; }
    public String displayName() { return displayName; }
    public AutoAlign.Result result() { return result; }

    /** The one-line outcome for {@link #phase()}, or {@code null} while running. */
    public Component outcomeMessage(boolean named) {
        // CANCELLED and the running phases fall to null, so no message is produced for them.
        String key = switch (phase) {
            case DONE -> result.partial() ? "buildprint.manage.auto_place.done_partial"
                                          : "buildprint.manage.auto_place.done";
            case UNCHANGED -> "buildprint.manage.auto_place.unchanged";
            case FAILED -> "buildprint.manage.auto_place.none";
            default -> null;
        };
        if (key == null) return null;
        if (named) key += "_named";
        List<Object> args = new java.util.ArrayList<>(3);
        if (named) args.add(displayName);
        // FAILED has no result, so its message carries only the name, if any.
        if (result != null) args.add(result.percent());
        // Only a partial result carries a second number: the coverage it reached.
        if (phase == Phase.DONE && result.partial()) args.add(result.coveragePercent());
        return Component.translatable(key, args.toArray());
    }

    /** Whether {@link #outcomeMessage} is worth a green in-world colour. */
    public boolean outcomeGood() {
        return phase == Phase.DONE || phase == Phase.UNCHANGED;
    }

    /** Abandon the run without applying anything. The worker finishes its current
     * task in the background; nothing it produces is used once this is set. */
    public void cancel() {
        // A terminal phase is never overwritten, so cancelling a finished run keeps DONE or
        // UNCHANGED.
        if (!phase.finished()) phase = Phase.CANCELLED;
    }

    /**
     * Claims the right to send this run's outcome message, exactly once.
     *
     * <p>The flag lives on the job the command started, so a newer run can never
     * consume an older run's claim.
     */
    public boolean claimOutcome() {
        return outcomeClaimed.compareAndSet(false, true);
    }

    // --- Lifecycle -------------------------------------------------------

    /** Advances the state machine by one client tick. Returns whether it is still
     * running. */
    boolean tick(Minecraft mc) {
        if (phase.finished()) return false;
        // With no level or player to read, the run fails.
        if (mc.level == null || mc.player == null) {
            phase = Phase.FAILED;
            return false;
        }
        switch (phase) {
            case ANALYSING -> analysing();
            case SCANNING -> scanning(mc.level);
            case MATCHING -> matching();
            case CHECKING -> checking(mc.level);
            default -> { }
        }
        return !phase.finished();
    }

    private void analysing() {
        if (pending == null) {
            progress = 0.0f;
            // The pass and anchor set are copied now, so the worker sees fixed values even if the
            // fields change before it runs.
            AutoAlign.Pass forPass = pass;
            Set<String> tried = Set.copyOf(barren);
            pending = CompletableFuture.supplyAsync(() -> {
                // Counts are computed on the worker the first time only and then reused by every
                // later pass and re-plan.
                if (counts == null) counts = AutoAlign.countIds(schematic);
                return AutoAlign.plan(schematic, counts, forPass, tried);
            }, AutoAlignService.worker());
            return;
        }
        if (!pending.isDone()) return;

        plan = (AutoAlign.Plan) take();
        // A null plan means the worker threw or returned nothing; either way this pass is skipped.
        if (plan == null || plan.isEmpty()) {
            // Nothing to scan for: move on to the next pass.
            nextPassOrFail();
            return;
        }
        beginScan();
    }

    private void beginScan() {
        int radius = AutoAlign.searchRadiusChunks(schematic);
        // An arithmetic shift by 4 gives the chunk coordinate and floors negatives, e.g. -1
        // becomes -1 and 31 becomes 1.
        int cx0 = centre.getX() >> 4;
        int cz0 = centre.getZ() >> 4;

        List<long[]> queue = new ArrayList<>();
        // A square of (2r+1)^2 chunks, e.g. radius 3 gives 49.
        for (int cx = cx0 - radius; cx <= cx0 + radius; cx++) {
            for (int cz = cz0 - radius; cz <= cz0 + radius; cz++) queue.add(new long[]{cx, cz});
        }
        // Nearest chunks first.
        queue.sort(java.util.Comparator
                .comparingLong((long[] c) -> { long dx = c[0] - cx0, dz = c[1] - cz0; return dx * dx + dz * dz; }));

        chunks = queue;
        nextChunk = 0;
        chunksTotal = queue.size();
        chunksDone = 0;
        missed = new ArrayList<>();
        retried = false;
        hits = new AutoAlign.WorldHits(plan.ids().size());

        phase = Phase.SCANNING;
        progress = SCAN_START;
    }

    private void scanning(Level level) {
        long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
        while (nextChunk < chunks.size()) {
            // The deadline is checked after each chunk, so every tick scans at least one chunk
            // even over budget.
            long[] c = chunks.get(nextChunk++);
            chunksDone++;
            if (!AutoAlign.scanChunk(level, (int) c[0], (int) c[1], plan, hits)) missed.add(c);
            if (System.nanoTime() >= deadline) break;
        }
        // E.g. 10 of 40 chunks done gives 0.15 + 0.6 * 10 / 40 = 0.3. chunksTotal grows on a
        // retry, so progress can step back.
        progress = SCAN_START + (MATCH_START - SCAN_START) * chunksDone / Math.max(1, chunksTotal);
        if (nextChunk < chunks.size()) return;

        if (retryMissedChunks()) return;
        chunks = null;
        missed = null;

        // No hits at all: re-plan with other anchors before moving to the next pass.
        if (hits.count() == 0 && replanOnBarrenAnchors()) return;

        if (hits.count() == 0) { nextPassOrFail(); return; }
        phase = Phase.MATCHING;
        progress = MATCH_START;
    }

    /** Queues the chunks that could not be scanned for one more try. */
    private boolean retryMissedChunks() {
        // Missed chunks are retried only once per scan; beginScan resets the flag, so a re-planned
        // scan gets its own retry.
        if (retried || missed.isEmpty()) return false;
        retried = true;
        chunks = missed;
        nextChunk = 0;
        missed = new ArrayList<>();
        chunksTotal += chunks.size();
        return true;
    }

    private boolean replanOnBarrenAnchors() {
        if (replans >= MAX_REPLANS) return false;
        replans++;
        for (AutoAlign.AnchorId id : plan.ids()) barren.add(id.id());
        plan = null;
        phase = Phase.ANALYSING;
        return true;
    }

    private void matching() {
        if (pending == null) {
            // Inputs are read here on the client thread and captured, so the worker never touches
            // the job's fields.
            List<long[]> worldHits = hits.toArrays();
            List<long[]> anchors = plan.anchors();
            List<AlignmentVote.Orientation> orientations = plan.orientations();
            int width = schematic.width(), length = schematic.length();
            pending = CompletableFuture.supplyAsync(() -> AlignmentVote.run(
                    width, length, orientations, anchors, worldHits,
                    AutoAlign.maxPairsPerId(), AutoAlign.maxCandidates()),
                    AutoAlignService.worker());
            return;
        }
        if (!pending.isDone()) return;

        @SuppressWarnings("unchecked")
        List<AlignmentVote.Candidate> voted = (List<AlignmentVote.Candidate>) take();
        hits = null; // no longer needed
        if (voted == null || voted.isEmpty()) { nextPassOrFail(); return; }

        candidates = voted;
        candidatesDone = 0;
        best = null;
        phase = Phase.CHECKING;
        progress = CHECK_START;
    }

    private void checking(Level level) {
        long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
        // Score the current placement once, before the candidates.
        if (!baselineDone) {
            baselineDone = true;
            baseline = AutoAlign.scoreCurrent(schematic, level, current, plan, nearby);
        }

        while (candidatesDone < candidates.size()) {
            // As in scanning, at least one candidate is judged per tick.
            AutoAlign.Result r = AutoAlign.judge(schematic, level, candidates.get(candidatesDone++), plan, nearby);
            if (r != null && AutoAlign.better(r, best)) best = r;
            if (System.nanoTime() >= deadline) break;
        }
        progress = CHECK_START + (1.0f - CHECK_START) * candidatesDone / Math.max(1, candidates.size());
        if (candidatesDone < candidates.size()) return;

        if (!AutoAlign.isConfident(best)) { nextPassOrFail(); return; }

        // A confident current placement that no candidate beats is kept as it is.
        if (AutoAlign.isConfident(baseline) && !AutoAlign.better(best, baseline)) {
            result = baseline;
            progress = 1.0f;
            phase = Phase.UNCHANGED;
            return;
        }
        result = best;
        progress = 1.0f;
        phase = Phase.DONE;
    }

    private void nextPassOrFail() {
        AutoAlign.Pass next = pass.next();
        if (next == null) { phase = Phase.FAILED; return; }
        pass = next;
        plan = null;
        hits = null;
        candidates = null;
        best = null;
        // The re-plan count restarts for each pass, but the barren anchor ids carry over.
        replans = 0;

        progress = 0.0f;
        phase = Phase.ANALYSING;
    }

    private Object take() {
        CompletableFuture<?> f = pending;
        pending = null;
        try {
            // All callers check isDone first. A task that threw makes getNow throw an unchecked
            // exception, caught below.
            return f.getNow(null);
        } catch (RuntimeException e) {
            // The worker threw: treat it as no result so the run moves on.
            return null;
        }
    }
}
