package com.brivezo.schematic;

import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.survival.SurvivalPlan;
import com.brivezo.schematic.swap.BlockSwaps;
import com.brivezo.schematic.swap.SchematicSwapper;

import java.nio.file.Path;

/**
 * A schematic currently placed in the loaded library. Tracks the schematic data, world transform,
 * block swaps, view settings and a per-schematic visibility flag. {@link #displayName} is mutable so
 * an entry can be renamed without losing identity.
 */
public final class LoadedSchematic {
    private final int id;
    /** Schematic after applying {@link #blockSwaps} on top of {@link #originalSchematic}. */
    private volatile Schematic schematic;
    private volatile String displayName;
    /** The schematic as it was loaded, before any block swaps. */
    private final Schematic originalSchematic;
    private volatile BlockSwaps blockSwaps = BlockSwaps.EMPTY;
    private final Placement placement;
    /** Where this schematic was opened from, or null for ones created in-session. */
    private final Path sourcePath;
    private volatile boolean visible = true;
    /** Dimension this entry belongs to. */
    private volatile String dimension;
    private volatile ShowFilter showFilter = ShowFilter.TODO;
    private volatile boolean sliceEnabled = false;
    private volatile SliceAxis sliceAxis = SliceAxis.Y;
    private volatile int sliceLevel = 0;
    private volatile int sliceThickness = 1;

    /** Bumped on every block-swap, show-filter and slice change so view caches know to rebuild. */
    private volatile int viewVersion;
    /**
     * Per-entry survival plan, published via the volatile reference so readers never see a torn
     * plan.
     */
    private volatile SurvivalPlan survivalPlan = SurvivalPlan.EMPTY;
    /** The rules version {@link #survivalPlan} was computed against (-1 = never). */
    private volatile long survivalPlanVersion = -1L;

    /**
     * Entry with no source path, as for schematics created in-session.
     */
    public LoadedSchematic(int id, String displayName, Schematic schematic, Placement placement) {
        this(id, displayName, schematic, placement, null);
    }

    public LoadedSchematic(int id, String displayName, Schematic schematic, Placement placement,
                           Path sourcePath) {
        this.id = id;
        this.displayName = displayName;
        // Both fields start as the same object; only setBlockSwaps replaces schematic, always
        // rebuilding from originalSchematic.
        this.originalSchematic = schematic;
        this.schematic = schematic;
        this.placement = placement;
        this.sourcePath = sourcePath;
    }

    public int id() { return id; }

    public String displayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public Schematic schematic() { return schematic; }

    /** The unmodified schematic as loaded. Source of truth for {@code setBlockSwaps}. */
    public Schematic originalSchematic() { return originalSchematic; }

    public Placement placement() { return placement; }

    public BlockSwaps blockSwaps() { return blockSwaps; }

    /** Replace the swap map. Re-applies to the original schematic and invalidates downstream caches. */
    public void setBlockSwaps(BlockSwaps swaps) {
        // Null means no swaps; an equal map returns early, so the survival plan and view caches
        // are kept.
        BlockSwaps next = swaps == null ? BlockSwaps.EMPTY : swaps;
        if (next.equals(this.blockSwaps)) return;
        this.blockSwaps = next;
        // Swaps are always applied to the untouched original, so successive calls replace earlier
        // swaps rather than stacking on them.
        this.schematic = SchematicSwapper.apply(originalSchematic, next);
        // The plan must describe the swapped blocks — drop the stale one.
        this.survivalPlan = SurvivalPlan.EMPTY;
        // -1 is the "never computed" marker, so no rules version matches this plan.
        this.survivalPlanVersion = -1L;
        viewVersion++;
    }

    /** Where this schematic was opened from, or null if it was created in-session. */
    public Path sourcePath() { return sourcePath; }

    /** The survival plan as of {@link #survivalPlanVersion()}. Never null. */
    public SurvivalPlan survivalPlan() { return survivalPlan; }

    /** The rules version {@link #survivalPlan} was computed against; -1 = never computed. */
    public long survivalPlanVersion() { return survivalPlanVersion; }

    /** Stores a freshly computed plan and the rules version it used. */
    public void setSurvivalPlan(SurvivalPlan plan, long rulesVersion) {
        this.survivalPlan = plan == null ? SurvivalPlan.EMPTY : plan;
        this.survivalPlanVersion = rulesVersion;
    }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public String dimension() { return dimension; }

    public void setDimension(String dimension) { this.dimension = dimension; }

    public int viewVersion() { return viewVersion; }

    public ShowFilter showFilter() { return showFilter; }

    public void setShowFilter(ShowFilter filter) {
        // Null is ignored, and re-setting the current filter leaves viewVersion unchanged.
        if (filter == null || filter == showFilter) return;
        this.showFilter = filter;
        viewVersion++;
    }

    public void cycleShowFilter() { setShowFilter(showFilter.next()); }

    public boolean sliceEnabled() { return sliceEnabled; }

    public void setSliceEnabled(boolean on) {
        if (on == sliceEnabled) return;
        this.sliceEnabled = on;
        viewVersion++;
    }

    public void toggleSlice() { setSliceEnabled(!sliceEnabled); }

    public SliceAxis sliceAxis() { return sliceAxis; }

    public void setSliceAxis(SliceAxis axis) {
        if (axis == null || axis == sliceAxis) return;
        this.sliceAxis = axis;
        // Thickness is re-clamped to the new axis extent before the level, because clampLevel
        // reads sliceThickness to find its lower bound.
        this.sliceThickness = Math.max(1, Math.min(sliceExtent(), sliceThickness));
        this.sliceLevel = clampLevel(sliceLevel);
        viewVersion++;
    }

    public void cycleSliceAxis() { setSliceAxis(sliceAxis.next()); }

    public int sliceLevel() { return sliceLevel; }

    public void setSliceLevel(int level) {
        int v = clampLevel(level);
        if (v == sliceLevel) return;
        this.sliceLevel = v;
        viewVersion++;
    }

    /** Enables the slice, then moves the cutter by {@code delta}. */
    public void moveSliceLevel(int delta) {
        // Moving the cutter always turns the slice on; each of the two steps bumps viewVersion on
        // its own when it changes something.
        setSliceEnabled(true);
        setSliceLevel(sliceLevel + delta);
    }

    public int sliceThickness() { return sliceThickness; }

    public void setSliceThickness(int thickness) {
        // Thickness never drops below 1, even when the extent is 0.
        int v = Math.max(1, Math.min(sliceExtent(), thickness));
        if (v == sliceThickness) return;
        this.sliceThickness = v;
        // The level's lower bound depends on thickness, so it is re-clamped after the thickness
        // changes.
        this.sliceLevel = clampLevel(sliceLevel);
        viewVersion++;
    }

    /** Extent along the current slice axis, in blocks; X and Z both use the larger horizontal size. */
    public int sliceExtent() {
        return switch (sliceAxis) {
            case Y -> schematic.blocks().height;
            // For example, 16 wide and 10 long gives an extent of 16 on both X and Z.
            case X, Z -> Math.max(schematic.blocks().width, schematic.blocks().length);
        };
    }

    /** The visible band [lo..hi], clamped to the schematic's levels. */
    public int visibleSliceLo() { return Math.max(0, sliceLevel); }

    public int visibleSliceHi() {
        int max = sliceExtent();
        if (max <= 0) return 0;
        // For example, extent 10, level -2 and thickness 5 give a band from 0 to 2.
        return Math.max(0, Math.min(max - 1, sliceLevel + sliceThickness - 1));
    }

    /** The cutter may go below 0 until only the band's top level still covers level 0. */
    private int clampLevel(int v) {
        // With extent 10 and thickness 3, the level stays within -2..9; at -2 the band is -2..0.
        // An empty extent pins the level to 0.
        int max = sliceExtent();
        if (max <= 0) return 0;
        int lo = 1 - Math.min(sliceThickness, max);
        return Math.max(lo, Math.min(max - 1, v));
    }
}
