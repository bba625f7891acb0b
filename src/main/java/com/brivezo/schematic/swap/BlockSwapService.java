package com.brivezo.schematic.swap;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.survival.SurvivalPreprocessor;

/**
 * Applies a block-swap mapping to a live placement and refreshes the state
 * derived from its blocks.
 *
 * <p>Each entry maps {@code original → current replacement}. Re-picking a
 * different replacement for the same original rewrites the existing entry;
 * reverting drops the entry and restores the untouched file blocks.
 */
public final class BlockSwapService {

    private BlockSwapService() {}

    /** Records {@code original → replacement}, replacing any prior entry for that original. */
    public static void swap(LoadedSchematic loaded, String originalId, String replacementId) {
        // with() re-normalises, so swapping an original to itself drops its entry and behaves like
        // revert.
        apply(loaded, loaded.blockSwaps().with(originalId, replacementId));
    }

    /** Restores the placement's real block for {@code originalId}. */
    public static void revert(LoadedSchematic loaded, String originalId) {
        apply(loaded, loaded.blockSwaps().without(originalId));
    }

    /** Drops every swap in one shot. */
    public static void revertAll(LoadedSchematic loaded) {
        apply(loaded, BlockSwaps.EMPTY);
    }

    /**
     * Replaces the placement's swap mapping wholesale and rebuilds everything
     * derived from it. No-op when nothing changes.
     *
     * <p>The diff is saved while the old mapping is still in place, then
     * discarded after the new one is applied.
     */
    public static void apply(LoadedSchematic loaded, BlockSwaps swaps) {
        // A null placement is ignored silently.
        if (loaded == null) return;
        BlockSwaps before = loaded.blockSwaps();
        // An unchanged mapping returns here, before the diff cache is touched or anything is
        // persisted. The empty case compares by isEmpty, so any empty mapping counts as EMPTY.
        if ((BlockSwaps.EMPTY.equals(swaps) ? before.isEmpty() : swaps.equals(before))) return;

        // --- Diff baseline -------------------------------------------------
        DiffCache.save(loaded);
        // This must sit between save and discard. The saved diff then reflects the old mapping,
        // and nothing cached outlives the switch.
        loaded.setBlockSwaps(swaps);
        DiffCache.discard(loaded);

        // --- Rebuild from the new view -------------------------------------
        SurvivalPreprocessor.submit(loaded);
        // This is reached once per effective change only. No-op calls never write.
        PlacementPersistence.saveCurrent();
    }
}
