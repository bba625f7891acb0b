package com.brivezo.client.assist;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Re-sends the player's current look to the server one tick after the assist rotated it.
 */
public final class ServerLookSync {
    private ServerLookSync() {
    }

    /**
     * The player tick on which the look was rotated; {@code Integer.MIN_VALUE} when nothing is pending, so the per-tick
     * hook returns before it touches mc.player.
     */
    private static int lastRotatedTick = Integer.MIN_VALUE;

    /** Arm a look sync for the current tick. */
    static void arm(Minecraft mc) {
        if (mc.player != null) lastRotatedTick = mc.player.tickCount;
    }

    /** Send the current look once a tick has passed since the rotation. */
    public static void tick(Minecraft mc) {
        if (lastRotatedTick == Integer.MIN_VALUE) return;
        LocalPlayer p = mc.player;
        if (p == null) {
            // A missing player drops the pending sync instead of keeping it for the next player.
            lastRotatedTick = Integer.MIN_VALUE;
            return;
        }
        // On the armed tick itself the send waits. Arming again in the same tick sets the same
        // value, so only one send follows.
        if (p.tickCount <= lastRotatedTick) return;   // still the rotation tick; wait one more
        lastRotatedTick = Integer.MIN_VALUE;
        LookPackets.sendCurrentLook(p);
    }
}
