package com.brivezo.schematic.survival;

import com.brivezo.Buildprint;
import com.brivezo.client.render.BlockStateResolver;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.SchematicBlocks;
import com.brivezo.schematic.swap.BlockSwaps;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/// Derives one loaded schematic's SurvivalPlan off the client thread, on a single lowest-priority
/// daemon worker. A pass whose rules version or block swaps changed while it ran is dropped
/// unpublished; a published plan with substitutions refreshes the schematic's diff.
public final class SurvivalPreprocessor {
    private SurvivalPreprocessor() {}

    /**
     * A single worker, so passes run one at a time in submission order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "buildprint-survival-preprocess");
        t.setDaemon(true);
        // As a daemon, a queued pass never keeps the JVM from exiting. Lowest priority favours
        // other threads.
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /// Submitted-but-unfinished passes.
    private static final AtomicInteger PENDING = new AtomicInteger();

    /// True while any submitted pre-parse pass hasn't finished.
    public static boolean busy() {
        return PENDING.get() > 0;
    }

    /// (Re)derive this schematic's plan. With the rules off the empty plan is published at once; a
    /// no-op when the plan is already at the current rules version.
    public static void submit(LoadedSchematic loaded) {
        if (!SurvivalRules.enabled()) {
            loaded.setSurvivalPlan(SurvivalPlan.EMPTY, SurvivalRules.version());
            return;
        }
        if (loaded.survivalPlanVersion() == SurvivalRules.version()) return;
        // Captured before queuing, so a change during the queue wait or the scan is caught by the
        // check after build.
        long builtFor = SurvivalRules.version();
        BlockSwaps builtWith = loaded.blockSwaps();
        // Counted before execute, so busy() is already true when submit returns. The finally below
        // decrements on publish, drop and failure alike.
        PENDING.incrementAndGet();
        WORKER.execute(() -> {
            try {
                long started = System.nanoTime();
                SurvivalPlan plan = build(loaded);
                // Superseded by a rules toggle or a new swap: drop, never publish stale data.
                if (builtFor != SurvivalRules.version() || !builtWith.equals(loaded.blockSwaps())) return;
                // Published at the version it was built for, not whatever is current now.
                loaded.setSurvivalPlan(plan, builtFor);
                if (plan.substitutions() > 0) {
                    Buildprint.LOGGER.info("[buildprint] survival pre-parse: \"{}\" — {} cell(s) accept dirt"
                            + " (covered grass/farmland/path), {} ms",
                        loaded.displayName(), plan.substitutions(), (System.nanoTime() - started) / 1_000_000L);
                    Minecraft mc = Minecraft.getInstance();
                    // The diff refresh runs on the client thread and is skipped when no level is
                    // loaded.
                    mc.execute(() -> {
                        if (mc.level != null) DiffService.refreshLoaded(loaded);
                    });
                }
            } catch (Throwable t) {
                Buildprint.LOGGER.warn("[buildprint] survival pre-parse failed for \"{}\"", loaded.displayName(), t);
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }

    /// The scan: marks every grass/farmland/path cell whose block directly above covers it. Whether a
    /// ref decays to dirt, and the resolved state of each block above, are memoised per block-state ref.
    /// The top layer has nothing above it and is never marked.
    private static SurvivalPlan build(LoadedSchematic loaded) {
        SchematicBlocks blocks = loaded.schematic().blocks();
        int w = blocks.width, h = blocks.height, l = blocks.length;
        SurvivalPlan.Builder out = new SurvivalPlan.Builder(w, h, l);

        // null values record refs already known not to decay
        Map<BlockStateRef, Block> decaying = new HashMap<>();
        Map<BlockStateRef, BlockState> resolved = new HashMap<>();
        // Stops one short of the top layer. With a height of 0 or 1 nothing is scanned and EMPTY
        // results.
        for (int y = 0; y < h - 1; y++) {
            for (int z = 0; z < l; z++) {
                // x innermost matches the plan's bit order, so marks fill the array in sequence.
                for (int x = 0; x < w; x++) {
                    BlockStateRef ref = blocks.get(x, y, z);
                    if (ref.isAir()) continue;
                    Block self;
                    // Uses containsKey, not a null check, because null is the cached "does not
                    // decay" answer.
                    if (decaying.containsKey(ref)) {
                        self = decaying.get(ref);
                    } else {
                        Block resolvedBlock = BlockStateResolver.resolve(ref).getBlock();
                        self = SurvivalRules.decaysToDirt(resolvedBlock) ? resolvedBlock : null;
                        decaying.put(ref, self);
                    }
                    if (self == null) continue;
                    BlockStateRef aboveRef = blocks.get(x, y + 1, z);
                    if (aboveRef.isAir()) continue;
                    // Resolved states are cached by ref, since one ref repeats across many cells.
                    BlockState above = resolved.computeIfAbsent(aboveRef, BlockStateResolver::resolve);
                    if (SurvivalRules.coveredBy(self, above)) out.markAcceptsDirt(x, y, z);
                }
            }
        }
        return out.build();
    }
}
