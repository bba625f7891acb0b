/*
 * Keeps a wall-clock deadline before which the overlays stay silent. The field is volatile, so a
 * mute set on one thread is seen by the render callbacks.
 */
package com.brivezo.client.render;

public final class OverlayMute {
    public static final long DEFAULT_MS = 20_000;
    private static volatile long muteUntil;
    private OverlayMute() {}

    public static void mute() { mute(DEFAULT_MS); }
    public static void mute(long millis) { muteUntil = System.currentTimeMillis() + Math.max(0, millis); }
    public static void unmute() { muteUntil = 0; }
    public static boolean muted() { return System.currentTimeMillis() < muteUntil; }
    /** Whole seconds left, rounded up; 0 when not muted. */
    public static int secondsLeft() {
        long left = muteUntil - System.currentTimeMillis();
        // Adding 999 before the division rounds up; 1500 ms left gives 2 seconds.
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }
}
