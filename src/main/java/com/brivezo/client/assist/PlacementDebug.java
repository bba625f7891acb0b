package com.brivezo.client.assist;

import com.brivezo.Buildprint;
import com.brivezo.DebugFlags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Diagnostic for directional block placement (blocks with a facing or orientation property).
 *
 * For every assisted click on such a block it logs:
 * <ul>
 *   <li>CLICK/CLIENT — wanted facing + solved yaw/pitch + needRotate + whether the look was
 *                      rotated, and the block the <b>client</b> shows there at that moment.</li>
 *   <li>SERVER       — a few ticks later, the block state then present at the cell, compared
 *                      against the wanted state.</li>
 * </ul>
 * Console lines are tagged {@code [dir]}. Gated on {@link DebugFlags#logDirectionalPlacement()}.
 */
public final class PlacementDebug {

    /**
     * Four client ticks, which is 200 ms at the normal 20 ticks per second.
     */
    private static final int READBACK_DELAY = 4; // ticks before the deferred readback

    private PlacementDebug() {}

    /** A readback scheduled at send time; diffed against the world state once its tick comes up. */
    private record Pending(BlockPos pos, BlockState desired, int due) {}

    /**
     * Shared between record and tick, so every access goes through synchronized (PENDING).
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * No-op unless the flag is on and the desired state is directional. Logs the click facts now
     * and schedules a readback for {@link #tick} a few ticks later.
     */
    static void record(Minecraft mc, BlockPos pos, BlockState desired, PlacementSolver.Solution sol, boolean rotated) {
        if (!DebugFlags.logDirectionalPlacement() || mc.level == null) return;
        Property<?> prop = dirProp(desired);
        if (prop == null) return; // non-directional: nothing to diagnose here
        BlockState client = mc.level.getBlockState(pos);
        Buildprint.LOGGER.info("[dir] {} want {} | solved look=({}, {}) needRotate={} rotated={} | client {} [{}]",
                key(desired.getBlock()), val(desired, prop), fmt(sol.yaw()), fmt(sol.pitch()),
                sol.needRotate(), rotated, describe(client, desired, prop),
                verdict(client, desired, prop));
        synchronized (PENDING) {
            // Due time is relative to the player's tickCount. For example, a click at tick 100 is
            // read back at 104 or later.
            PENDING.add(new Pending(pos.immutable(), desired, mc.player.tickCount + READBACK_DELAY));
        }
    }

    // ---- deferred readback ----

    /** Logs the block state at each scheduled readback, once its tick comes up. */
    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        int now = mc.player.tickCount;
        List<Pending> due = null;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) return;
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                // The subtraction form keeps the due test correct even if tickCount wraps past
                // Integer.MAX_VALUE.
                if (now - p.due() >= 0) {
                    (due != null ? due : (due = new ArrayList<>())).add(p);
                    it.remove();
                }
            }
        }
        // Logging happens after the lock is released, so record is never blocked by console
        // output.
        if (due == null) return;
        for (Pending p : due) {
            Property<?> prop = dirProp(p.desired());
            if (prop == null) continue;
            // This is the client's copy of the world, read after a delay so the server's update
            // has had time to arrive.
            BlockState server = mc.level.getBlockState(p.pos());
            Buildprint.LOGGER.info("[dir] {} @{} want {} | server {} [{}]",
                    key(p.desired().getBlock()), p.pos().toShortString(), val(p.desired(), prop),
                    describe(server, p.desired(), prop), verdict(server, p.desired(), prop));
        }
    }

    // ---- formatting ----

    private static Property<?> dirProp(BlockState state) {
        // FACING is checked first, so a state with both properties reports FACING.
        if (state.hasProperty(BlockStateProperties.FACING)) return BlockStateProperties.FACING;
        if (state.hasProperty(BlockStateProperties.ORIENTATION)) return BlockStateProperties.ORIENTATION;
        return null;
    }

    private static String describe(BlockState got, BlockState desired, Property<?> prop) {
        // With a different block, the property may not exist, so only the block name is shown.
        if (got.getBlock() != desired.getBlock()) return "block=" + key(got.getBlock());
        return got.hasProperty(prop) ? val(got, prop) : "no " + prop.getName();
    }

    private static String verdict(BlockState got, BlockState desired, Property<?> prop) {
        // MATCH requires the same block, the property present and an equal value.
        return got.getBlock() == desired.getBlock() && got.hasProperty(prop)
                && got.getValue(prop).equals(desired.getValue(prop)) ? "MATCH" : "MISMATCH";
    }

    private static String val(BlockState state, Property<?> prop) {
        return prop.getName() + "=" + state.getValue(prop);
    }

    private static String key(Block block) {
        // Only the path is logged; the namespace is dropped.
        return BuiltInRegistries.BLOCK.getKey(block).getPath();
    }

    private static String fmt(float deg) {
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f", deg);
    }
}
