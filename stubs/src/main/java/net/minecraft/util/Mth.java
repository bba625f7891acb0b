// Stand-in for Minecraft's Mth: the math helpers Buildprint calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static float sin(float v) {
        // Exact Math.sin, where Minecraft reads a lookup table, so results can differ slightly.
        return (float) Math.sin(v);
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    /** The angle in degrees brought into [-180, 180). */
    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
