package com.brivezo.schematic.selection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** An ordered list of region selections plus which one is currently active. */
public final class SelectionSet {

    /**
     * regions() returns this live list, so readers of activeIndex recheck it against the current
     * size instead of trusting it.
     */
    private final List<RegionSelection> regions = new ArrayList<>();
    private int activeIndex = -1; // -1 when empty

    public List<RegionSelection> regions() {
        return regions;
    }

    public boolean isEmpty() {
        return regions.isEmpty();
    }

    public int size() {
        return regions.size();
    }

    /** Append a new region, make it active, and return it. */
    public RegionSelection add(RegionSelection region) {
        regions.add(region);
        activeIndex = regions.size() - 1;
        return region;
    }

    /** Replace the active region in place, or append it when there is no active region. */
    public RegionSelection setActiveRegion(RegionSelection region) {
        if (activeIndex < 0 || activeIndex >= regions.size()) {
            return add(region);
        }
        regions.set(activeIndex, region);
        return region;
    }

    public RegionSelection active() {
        return activeIndex < 0 || activeIndex >= regions.size() ? null : regions.get(activeIndex);
    }

    public int activeIndex() {
        return activeIndex;
    }

    public void setActiveIndex(int index) {
        // Out-of-range indices are ignored and the active region stays unchanged.
        if (index >= 0 && index < regions.size()) {
            activeIndex = index;
        }
    }

    /** Cycle the active region by {@code dir} (typically +1 / -1). No-op when empty. */
    public void cycleActive(int dir) {
        if (regions.isEmpty()) {
            return;
        }
        int n = regions.size();
        // The double modulo keeps the result non-negative when dir is negative. For example, index
        // 0, dir -1 and n 3 give (-1 % 3 + 3) % 3 = 2.
        activeIndex = ((activeIndex + dir) % n + n) % n;
    }

    /** Remove the active region and move active to a neighbour. */
    public void removeActive() {
        if (activeIndex < 0 || activeIndex >= regions.size()) {
            return;
        }
        regions.remove(activeIndex);
        // Removing the last element moves active to the new last one. Removing the only one leaves
        // -1.
        activeIndex = Math.min(activeIndex, regions.size() - 1);
    }

    public void clear() {
        regions.clear();
        activeIndex = -1;
    }

    /** Global minimum corner across all regions. */
    public BlockPos globalMin() {
        // With no regions the result is Integer.MAX_VALUE on every axis.
        int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE, z = Integer.MAX_VALUE;
        for (RegionSelection r : regions) {
            BlockPos m = r.min();
            x = Math.min(x, m.getX());
            y = Math.min(y, m.getY());
            z = Math.min(z, m.getZ());
        }
        return new BlockPos(x, y, z);
    }

    /** Sum of all region volumes (overlapping blocks are counted once per region). */
    public long totalVolume() {
        // A long accumulator keeps the sum of many large region volumes from overflowing an int.
        long v = 0;
        for (RegionSelection r : regions) {
            v += r.volume();
        }
        return v;
    }
}
