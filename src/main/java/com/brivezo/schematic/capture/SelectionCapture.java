/*
 * Captures each region of a selection set through WorldCaptureService, records its offset from the
 * set's globalMin corner, then composites every region into one schematic sized to their union.
 * captureSet finishes all per-region captures first, so the union size is known before the flat
 * schematic is allocated. compositeInto copies regions in list order, so where regions overlap, a
 * later region's non-air block overwrites an earlier one. The result counts as complete only if
 * every region capture was complete, and missing chunks are summed per region, so a chunk shared
 * by two regions is counted twice.
 */
package com.brivezo.schematic.capture;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.Level;

/**
 * Captures a whole {@link SelectionSet}: each region separately, plus all of
 * them flattened into one single schematic at the set's union size.
 */
public final class SelectionCapture {
    private SelectionCapture() {}

    public record Result(
            /** Union of all regions. */
            Schematic flatten,
            /** Per-region boxes with their offsets. */
            List<CaptureRegion> regions,
            BlockPos globalMin,
            boolean complete,
            int missingChunks) {}

    public static Result captureSet(Level level, SelectionSet set, HolderLookup.Provider registries) {
        BlockPos globalMin = set.globalMin();
        List<CaptureRegion> regions = new ArrayList<>();
        boolean complete = true;
        int missing = 0;
        // The union size is the farthest far edge over all regions, measured from globalMin; e.g.
        // a region at offX 3 with width 5 raises unionW to at least 8.
        int unionW = 0, unionH = 0, unionL = 0;

        int i = 0;
        for (RegionSelection sel : set.regions()) {
            WorldCaptureService.Result cap = WorldCaptureService.capture(level, sel, registries);
            complete &= cap.complete();
            missing += cap.missingChunks();

            BlockPos rMin = sel.min();
            int offX = rMin.getX() - globalMin.getX();
            int offY = rMin.getY() - globalMin.getY();
            int offZ = rMin.getZ() - globalMin.getZ();
            // Regions are named by their index in the set's iteration order: Region_0, Region_1,
            // and so on.
            regions.add(new CaptureRegion("Region_" + i, offX, offY, offZ, cap.box()));

            unionW = Math.max(unionW, offX + cap.box().width());
            unionH = Math.max(unionH, offY + cap.box().height());
            unionL = Math.max(unionL, offZ + cap.box().length());
            i++;
        }

        // Math.max(1, …) keeps each dimension at least 1 even when the set has no regions and the
        // union sizes stay 0.
        Schematic flatten = new Schematic(Math.max(1, unionW), Math.max(1, unionH), Math.max(1, unionL));
        for (CaptureRegion r : regions) {
            compositeInto(flatten, r);
        }
        return new Result(flatten, regions, globalMin, complete, missing);
    }

    /** Copy a region's non-air blocks, block entities and entities into the flat schematic. */
    private static void compositeInto(Schematic flatten, CaptureRegion r) {
        Schematic box = r.box();
        for (int y = 0; y < box.height(); y++) {
            for (int z = 0; z < box.length(); z++) {
                for (int x = 0; x < box.width(); x++) {
                    BlockStateRef ref = box.blocks().get(x, y, z);
                    // Air is skipped so an empty cell in a later region never erases a block
                    // already copied from an earlier overlapping region.
                    if (ref.isAir()) continue;
                    flatten.blocks().set(x + r.offX(), y + r.offY(), z + r.offZ(), ref);
                }
            }
        }
        for (BlockEntityData be : box.blockEntities()) {
            flatten.blockEntities().add(new BlockEntityData(be.x() + r.offX(), be.y() + r.offY(),
                    be.z() + r.offZ(), be.nbt()));
        }
        // Re-base every entity by the region's offset into the flat schematic,
        // just like block entities are.
        for (EntityData e : box.entities()) {
            flatten.entities().add(new EntityData(
                    e.x() + r.offX(), e.y() + r.offY(), e.z() + r.offZ(),
                    e.yaw(), e.pitch(), e.nbt()));
        }
    }
}
