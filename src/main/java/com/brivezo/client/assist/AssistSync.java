/*
 * Delays diff updates for changed positions: schedule queues a position due three player ticks
 * later, and tick moves every entry whose due tick has been reached out of the shared list, then
 * re-evaluates each one.
 */
package com.brivezo.client.assist;

import com.brivezo.schematic.compare.DiffService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Holds each changed position for a few ticks and re-evaluates its diff
 * then.
 */
public final class AssistSync {
    private static final int DELAY_TICKS = 3;

    private AssistSync() {}

    private record Pending(BlockPos pos, int due) {}

    private static final List<Pending> PENDING = new ArrayList<>();

    public static void schedule(Minecraft mc, BlockPos pos) {
        if (mc.player == null || mc.level == null) return;
        synchronized (PENDING) {
            // The position is stored as an immutable copy, so later changes to a mutable position
            // passed in cannot shift the queued entry.
            PENDING.add(new Pending(pos.immutable(), mc.player.tickCount + DELAY_TICKS));
        }
    }

    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        int now = mc.player.tickCount;
        List<Pending> due = null;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) return;
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                // Subtracting keeps the check correct even if tickCount wraps around. For example,
                // an entry queued at tick 10 is due at 13 and fires once now reaches 13.
                if (now - p.due() >= 0) {
                    if (due == null) due = new ArrayList<>();
                    due.add(p);
                    it.remove();
                }
            }
        }
        if (due == null) return;
        // Due entries are handled after the lock is released, so DiffService calls never run while
        // the list is locked.
        for (Pending p : due) {
            // Any failure is ignored, so one bad position does not block the rest.
            try { DiffService.onBlockChanged(mc.level, p.pos()); } catch (Throwable ignored) {}
        }
    }
}
