package com.brivezo.client;

import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.persistence.WorldKey;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Two safety-net responses to lag, gated by two user opt-ins:
 *
 *   1. {@code autoUnloadOnLag} — master switch. When OFF, the Guardian does nothing
 *      (and the detail tier stays at full).
 *   2. {@code hideBuildsOnLag} — when ON, the Guardian progressively hides the nearest
 *      visible schematic after sustained low FPS (a hidden one can be shown again).
 *
 * Polled from the client tick.
 */
public final class PerformanceGuardian {

    /** At or below this FPS, start counting toward an auto-hide. */
    private static final int LOW_FPS = 15;
    /** "Not great" FPS — below this the detail tier steps down further. */
    private static final int SOFT_FPS = 30;
    /** Below this the detail tier steps down immediately on the next tick. */
    private static final int MILD_FPS = 60;
    /** Once sustained low FPS is confirmed, escalate one hide per this. */
    private static final long ESCALATE_MS = 1500;

    /** Detail multiplier per tier (0 healthy → full detail). */
    private static final double[] TIER_SCALE = {
            1.00, // tier 0 — healthy fps, full detail
            0.75, // tier 1
            0.55, // tier 2
            0.35, // tier 3
    };

    /**
     * Zero means no low-FPS streak is in progress.
     */
    private static long lowSinceNano;
    /**
     * Hides done during the current streak, compared against the elapsed time divided by
     * ESCALATE_MS.
     */
    private static int hiddenThisStreak;
    private static int detailTier; // 0 full .. 3 max — current quality step (hysteresis)

    private PerformanceGuardian() {}

    public static int detailTier() {
        return detailTier;
    }

    /** Current adaptive detail multiplier (1.0 healthy → 0.35 max). */
    public static double detailScale() {
        // updateTier only ever sets 0 to 3, so the index always stays inside TIER_SCALE.
        return TIER_SCALE[detailTier];
    }

    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null || !ConfigManager.get().autoUnloadOnLag) {
            detailTier = 0; // never carry a stale step into the next session/world
            return;
        }
        // Never tune quality or hide while the window is unfocused: low FPS there is not a
        // reason to degrade the view.
        if (!mc.isWindowActive()) {
            // Time spent unfocused is not counted toward a streak; a new one starts once the
            // window is active again.
            lowSinceNano = 0L;
            detailTier = 0; // quality jumps back to full too
            return;
        }

        // Quality step (detail tier) — independent of the hide opt-in.
        updateTier(mc);

        if (!ConfigManager.get().hideBuildsOnLag) {
            lowSinceNano = 0L;
            return; // hiding is off; the detail-tier step above still runs
        }

        int fps = mc.getFps();

        // Exactly 15 fps still counts as low; anything above it ends the streak.
        if (fps > LOW_FPS) {
            // Recovered; reset the escalation streak.
            lowSinceNano = 0L;
            return;
        }

        long now = System.nanoTime();
        if (lowSinceNano == 0L) {
            lowSinceNano = now;
            // Each new streak starts its hide count from zero.
            hiddenThisStreak = 0;
        }

        // Escalate one hide per ESCALATE_MS of sustained low FPS so a single bad frame can't
        // hide somebody's build. Stops when nothing is left visible.
        long elapsedMs = (now - lowSinceNano) / 1_000_000L;
        // Example: 3200 ms at 15 fps or below gives target 3200/1500 = 2, so two builds hidden.
        // Nothing is hidden before 1500 ms.
        int target = (int) (elapsedMs / ESCALATE_MS);
        // Catches up when ticks were sparse, and stops early once no visible schematic is left.
        while (hiddenThisStreak < target && hideNearestVisible(mc)) {
            hiddenThisStreak++;
        }
    }

    /**
     * Step the detail tier with hysteresis: drop a level once fps falls below the floor for the
     * current tier, climb back when it recovers above a higher threshold. The asymmetry (trip at 30,
     * return above 40) keeps the tier from flapping as fps hovers near a threshold.
     */
    private static void updateTier(Minecraft mc) {
        int fps = mc.getFps();
        // Only one step per tick: a sudden drop to 10 fps from tier 0 takes three ticks to reach
        // tier 3. Bands: 0→1 below 60, 1→0 above 70, 1→2 below 30, 2→1 above 40, 2→3 below 15, 3→2
        // above 22.
        switch (detailTier) {
            case 0 -> { if (fps < MILD_FPS) detailTier = 1; }            // instant: under 60 -> tier 1
            case 1 -> {
                if (fps < SOFT_FPS) detailTier = 2;       // still dropping -> tier 2
                else if (fps > MILD_FPS + 10) detailTier = 0;   // recovered -> full detail
            }
            case 2 -> {
                if (fps < LOW_FPS) detailTier = 3;        // hard stutter -> tier 3
                else if (fps > SOFT_FPS + 10) detailTier = 1;   // recovered -> tier 1
            }
            default -> { // 3
                if (fps > 22) detailTier = 2;   // recovered -> tier 2
            }
        }
    }

    /** Hide the single nearest visible schematic to the player. False if none left. */
    private static boolean hideNearestVisible(Minecraft mc) {
        String dim = WorldKey.currentDimension();
        BlockPos player = mc.player.blockPosition();
        LoadedSchematic nearest = null;
        long nearestDist = Long.MAX_VALUE;
        for (LoadedSchematic ls : SchematicManager.all()) {
            if (!ls.isVisible()) continue;
            // A schematic with no dimension, or an unknown current dimension, counts as matching.
            if (ls.dimension() != null && dim != null && !ls.dimension().equals(dim)) continue;
            // Squared distance is enough for comparison. Longs keep the squares of large
            // coordinate offsets from overflowing.
            long d = distSq(player, ls);
            if (d < nearestDist) { nearestDist = d; nearest = ls; }
        }
        if (nearest == null) return false;
        nearest.setVisible(false);
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.translatable(
                    "buildprint.perf.hidden", nearest.displayName(), mc.getFps())
                    .withStyle(ChatFormatting.YELLOW));
        }
        return true;
    }

    private static long distSq(BlockPos player, LoadedSchematic ls) {
        // Distance is measured to the placement origin, not to the closest block of the build.
        long dx = player.getX() - ls.placement().originX;
        long dy = player.getY() - ls.placement().originY;
        long dz = player.getZ() - ls.placement().originZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Drop the streak + quality tier so a stale step doesn't carry over. */
    public static void reset() { lowSinceNano = 0L; hiddenThisStreak = 0; detailTier = 0; }
}
