// Stand-in for Minecraft's DeltaTracker: how far the frame is into the current game tick. The
// stand-in game draws on whole ticks, so the partial tick is 0.
package net.minecraft.client;

public class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 0.0F;
    }
}
