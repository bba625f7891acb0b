package com.brivezo.schematic.align;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.persistence.PlacementPersistence;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The client-side entry point for auto-align: runs the pipeline in {@code AutoAlign}
 * partly off the client thread, applies a confident result to the placement, and
 * reports the outcome.
 *
 * <p>Auto-align is a background job: its work arrives over several client ticks,
 * only ever moves the placed position and rotation, and never touches a block.
 *
 * <h2>Threading</h2>
 * Planning and {@link AlignmentVote}'s voting run on a single background worker so
 * they never stall the client. World reads and candidate scoring run on the client
 * thread a slice at a time, once per client tick.
 */
public final class AutoAlignService {
    private AutoAlignService() {}

    /**
     * One thread runs tasks in order, so a cancelled run's unfinished task delays the next run's
     * tasks. Daemon so it never keeps the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "buildprint-auto-align");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** The one pending-or-finished run. A second run replaces it outright. */
    private static AutoAlignJob current;

    /** Ticks left before a finished run's outcome is announced. */
    private static int announceIn;

    /** The worker that plans and votes off the client thread. */
    static ExecutorService worker() {
        return WORKER;
    }

    // --- Commands ---------------------------------------------------------

    /**
     * Starts auto-aligning {@code loaded} against the build where the player
     * stands. Returns the job so the caller can surface progress, or {@code null}
     * when there is no player or level.
     */
    public static AutoAlignJob start(LoadedSchematic loaded) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        // The old run is only marked cancelled. Its worker task still finishes, but its result is
        // never read.
        if (current != null) current.cancel(); // only one run at a time
        current = new AutoAlignJob(loaded, mc.player.blockPosition());
        return current;
    }

    public static AutoAlignJob current() {
        return current;
    }

    /** The still-running job for {@code schematicId}, else {@code null}. */
    public static AutoAlignJob activeFor(int schematicId) {
        AutoAlignJob job = current;
        return job != null && job.schematicId() == schematicId && !job.phase().finished() ? job : null;
    }

    public static void cancel() {
        if (current != null) current.cancel();
    }

    // --- Per-tick driver --------------------------------------------------

    /** Advances the current run by one client tick; safe to call while none is running. */
    public static void tick(Minecraft mc) {
        AutoAlignJob job = current;
        if (job == null) return;

        if (!job.phase().finished()) {
            // Runs once per job, on the tick it ends. A job cancelled before that point skips this
            // and is never announced.
            if (!job.tick(mc)) finished(job);
            return;
        }

        // Announce the outcome once, a short delay after the run finished.
        if (announceIn > 0 && --announceIn == 0 && job.claimOutcome()) announce(mc, job);
    }

    private static void finished(AutoAlignJob job) {
        // Set for every outcome, so UNCHANGED and FAILED are announced too.
        announceIn = 2;
        if (job.phase() != AutoAlignJob.Phase.DONE) return;

        // Only a run that found a new placement moves it and saves.
        LoadedSchematic loaded = SchematicManager.get(job.schematicId());
        // If the schematic was unloaded during the run, nothing is applied or saved, but the
        // outcome is still announced.
        if (loaded == null) return;
        AutoAlign.apply(loaded, job.result());
        PlacementPersistence.saveCurrent();
    }

    private static void announce(Minecraft mc, AutoAlignJob job) {
        // The claim is already spent, so a missing player means this message is dropped for good.
        if (mc.player == null) return;
        Component message = job.outcomeMessage(true);
        if (message == null) return;
        // copy() gives a MutableComponent that withStyle can colour.
        mc.player.sendSystemMessage(message.copy()
                .withStyle(job.outcomeGood() ? ChatFormatting.GREEN : ChatFormatting.RED));
    }
}
