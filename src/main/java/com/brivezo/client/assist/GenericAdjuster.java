package com.brivezo.client.assist;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

final class GenericAdjuster {
    private GenericAdjuster() {}

    /** Same block, different state, the block may consume use, and some property can be cycled towards the desired state. */
    static boolean canAdjust(BlockState placed, BlockState desired) {
        // Both states must be the same block and must differ.
        if (placed.getBlock() != desired.getBlock() || placed.equals(desired)) return false;
        // Cycling by clicks only works on a block whose use does something
        // (see Interactions).
        if (!Interactions.mayConsumeUse(placed.getBlock())) return false;
        return firstCyclable(placed, desired) != null;
    }

    static void adjust(Minecraft mc, BlockPos pos, BlockState desired) {
        if (mc.player == null || mc.level == null || mc.gameMode == null) return;
        final BlockState placed = mc.level.getBlockState(pos);
        // The world may have changed since canAdjust, so the block is checked again.
        if (placed.getBlock() != desired.getBlock()) return;
        final Property<?> p = firstCyclable(placed, desired);
        if (p == null) return;
        // Each click is taken as one forward step. With 4 values, placed at index 3 and desired at
        // 1, floorMod(1 - 3, 4) = 2 clicks.
        final int steps = Math.min(cycleSteps(p, placed, desired), MAX_CLICKS);
        for (int i = 0; i < steps; i++) {
            BlockAdjuster.interact(mc, pos);
        }
    }

    private static final int MAX_CLICKS = 8; // upper bound on clicks per adjustment

    private static Property<?> firstCyclable(BlockState placed, BlockState desired) {
        // Properties go in the desired state's order, and only the first differing one is cycled
        // per call.
        for (Property<?> p : desired.getProperties()) {
            if (placed.hasProperty(p) && !placed.getValue(p).equals(desired.getValue(p))
                    && cycleSteps(p, placed, desired) > 0) return p;
        }
        return null;
    }

    /** Forward steps from placed to desired on the property's declared value ring. */
    private static int cycleSteps(Property<?> p, BlockState from, BlockState to) {
        // Copied into a List so that indexOf can find positions in the declared order.
        final List<?> values = new ArrayList<>(p.getPossibleValues());
        final int fi = values.indexOf(from.getValue(p));
        final int ti = values.indexOf(to.getValue(p));
        // A value outside the declared list gives 0, so firstCyclable skips that property.
        if (fi < 0 || ti < 0) return 0;
        return Math.floorMod(ti - fi, values.size());
    }
}
