package com.brivezo.client.debug;

import com.brivezo.Buildprint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lightweight perf instrumentation for finding where Buildprint spends frame time. Nearly free when off: every entry
 * point checks {@link #ENABLED} first, so the instrumentation can stay in the code.
 *
 * <p>While enabled, spikes and periodic summaries go to the game log, and {@link ProfilerHud} can draw the same
 * numbers as an overlay.
 *
 * <p>Usage at a hot-path call site:
 *
 * <pre>{@code
 * long t0 = Profiler.start();
 * ... work ...
 * Profiler.stop("composeEmitter.begins.stream", t0);
 * }</pre>
 *
 * start() returns 0 when disabled, and stop(0) is a no-op, so the steady state costs one flag read.
 *
 * <p>Stats are kept per label: last value, an exponential moving average, a max-since-reset (catches spikes) and a
 *   call count. reset() clears them all.
 */
public final class Profiler {

    /**
     * Master flag, false by default.
     */
    public static volatile boolean ENABLED = false;

    /** Duration at or above which a single sample is logged as a spike. */
    private static final double SPIKE_MS = 5.0;

    /** Minimum gap between spike lines for one label, so a sustained stall can't spam the log. */
    private static final long SPIKE_COOLDOWN_MS = 500L;

    /**
     * Milliseconds between {@link #maybeLogSummary()} prints when ENABLED.
     */
    private static final long SUMMARY_INTERVAL_MS = 3000L;

    /**
     * Concurrent maps let rows() and gauges() iterate while new labels are being added, without a
     * ConcurrentModificationException.
     */
    private static final Map<String, Sample> SAMPLES = new ConcurrentHashMap<>();
    private static final Map<String, Long> GAUGES = new ConcurrentHashMap<>();
    private static final Map<String, Long> LAST_SPIKE_LOG = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first maybeLogSummary() call after enabling prints at once.
     */
    private static volatile long lastSummaryMs;

    private Profiler() {}

    public static final class Sample {
        volatile long lastNs;
        volatile double emaNs;
        volatile long maxNs;
        volatile long calls;

        /**
         * 0.1 weight for the new sample, 0.9 for the running average
         */
        void record(long dt) {
            this.lastNs = dt;
            // A zero average means no samples yet, so the first sample seeds it directly. Example:
            // ema 2 ms and a new 12 ms sample give 0.9*2 + 0.1*12 = 3.0 ms.
            this.emaNs = this.emaNs == 0.0 ? dt : this.emaNs * 0.9 + dt * 0.1;
            // maxNs starts at 0 and only reset() lowers it, so it keeps the worst sample since the
            // last reset.
            if (dt > this.maxNs) {
                this.maxNs = dt;
            }
            this.calls++;
        }
    }

    /**
     * Start a timer. Returns 0 (and records nothing) when disabled — pass that same 0 to {@link #stop(String, long)}.
     */
    public static long start() {
        return ENABLED ? System.nanoTime() : 0L;
    }

    /**
     * Stop a timer started with {@link #start()} and attribute the elapsed time to {@code name}. A 0 start is a no-op.
     */
    public static void stop(String name, long t0) {
        // ENABLED is checked again, so a timer started just before the profiler is switched off
        // records nothing.
        if (t0 == 0L || !ENABLED) {
            return;
        }
        record(name, System.nanoTime() - t0);
    }

    /**
     * Attribute an already-measured duration to {@code name} (nanoseconds).
     */
    public static void record(String name, long durationNs) {
        if (!ENABLED) {
            return;
        }
        SAMPLES.computeIfAbsent(name, k -> new Sample()).record(durationNs);

        // At or above the threshold, log a spike line.
        double ms = durationNs / 1000000.0;
        // Example: 7,500,000 ns is 7.5 ms, which reaches the 5 ms threshold and counts as a spike.
        if (ms >= SPIKE_MS) {
            logSpike(name, ms);
        }
    }

    /**
     * Log a spike at WARN with the label, the duration and the current gauges, at most once per
     * {@link #SPIKE_COOLDOWN_MS} per label.
     */
    private static void logSpike(String name, double ms) {
        long now = System.currentTimeMillis();
        Long last = LAST_SPIKE_LOG.get(name);
        // The cooldown runs from the last logged spike, not the last suppressed one. Example:
        // spikes at 1000, 1300 and 1600 ms log at 1000 and 1600 only.
        if (last != null && now - last < SPIKE_COOLDOWN_MS) {
            return;
        }
        LAST_SPIKE_LOG.put(name, now);
        Buildprint.LOGGER.warn(
                "[profiler] SPIKE {} {} ms  |  {}",
                name,
                String.format(Locale.ROOT, "%.2f", ms),
                compactGauges());
    }

    /**
     * All gauges as one line of {@code key=value} pairs, or "(no counts)" when there are none.
     */
    private static String compactGauges() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> e : gauges()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.length() == 0 ? "(no counts)" : sb.toString();
    }

    /**
     * Log a summary snapshot of all timers and gauges to the game log when enabled and the interval has elapsed.
     */
    public static void maybeLogSummary() {
        if (!ENABLED) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastSummaryMs < SUMMARY_INTERVAL_MS) {
            return;
        }
        lastSummaryMs = now;

        StringBuilder sb = new StringBuilder("[profiler] snapshot (ema / max / last ms):");
        for (Row r : rows()) {
            // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale is. %n
            // puts each row on its own log line.
            sb.append(String.format(
                    Locale.ROOT,
                    "%n    %-32s %6.2f / %6.2f / %6.2f  x%d",
                    r.name(),
                    r.emaMs(),
                    r.maxMs(),
                    r.lastMs(),
                    r.calls()));
        }
        sb.append(String.format(Locale.ROOT, "%n    counts: %s", compactGauges()));
        Buildprint.LOGGER.info(sb.toString());
    }

    /**
     * Record a freeform counter value (the overlay prints these under the timings). Only stored when enabled.
     */
    public static void gauge(String name, long value) {
        if (!ENABLED) {
            return;
        }
        // Only the latest value per name is kept.
        GAUGES.put(name, value);
    }

    /**
     * Zero every timer and gauge.
     */
    public static void reset() {
        SAMPLES.clear();
        GAUGES.clear();
        LAST_SPIKE_LOG.clear();
        // With lastSummaryMs back at 0, the next maybeLogSummary() prints immediately.
        lastSummaryMs = 0L;
    }

    /**
     * One overlay row, durations in ms.
     */
    public record Row(String name, double lastMs, double emaMs, double maxMs, long calls) {}

    public static List<Row> rows() {
        List<Row> out = new ArrayList<>(SAMPLES.size());
        for (Map.Entry<String, Sample> e : SAMPLES.entrySet()) {
            Sample s = e.getValue();
            out.add(new Row(e.getKey(), s.lastNs / 1_000_000.0, s.emaNs / 1_000_000.0, s.maxNs / 1_000_000.0, s.calls));
        }

        // Heaviest (by smoothed average) first so the overlay highlights the actual bottleneck.
        out.sort(Comparator.comparingDouble(Row::emaMs).reversed());
        return out;
    }

    public static List<Map.Entry<String, Long>> gauges() {
        List<Map.Entry<String, Long>> out = new ArrayList<>(GAUGES.entrySet());
        // Sorting by key keeps gauge order stable between frames and log lines.
        out.sort(Map.Entry.comparingByKey());
        return out;
    }
}
