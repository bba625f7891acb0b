package com.brivezo.schematic;

/**
 * Transform for one loaded schematic — origin in world space plus rotation and flip. Independent
 * per-entry so multiple schematics can sit in different spots / orientations.
 *
 * <p>Every change bumps {@link #version} and rotate/flip changes bump {@link #shapeVersion} too.
 */
public final class Placement {

    /** Quarter-turn rotations about the Y axis. */
    public enum Rotation {
        NONE, CW_90, CW_180, CW_270;

        public int degrees() { return ordinal() * 90; }

        public Rotation turned(int quarters) {
            Rotation[] v = values();
            // floorMod wraps negative turns, so CW_90.turned(-2) is CW_270.
            return v[Math.floorMod(ordinal() + quarters, 4)];
        }

        /** Snaps an angle in degrees to the nearest quarter-turn. */
        public static Rotation ofDegrees(double deg) {
            Rotation[] v = values();
            // For example, -90 rounds to -1 and wraps to CW_270; 135 rounds to 2, giving CW_180.
            return v[Math.floorMod((int) Math.round(deg / 90.0), 4)];
        }
    }

    /**
     * Assigning these fields directly skips both the lock check and the version counters.
     */
    public int originX, originY, originZ;
    public Rotation rotation = Rotation.NONE;
    public boolean flipped;

    private int version;
    private int shapeVersion;

    /** A locked placement ignores origin, rotation and flip changes through the public setters. */
    private boolean locked;

    public Placement() {}

    public Placement(int originX, int originY, int originZ) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    /** Bumped on any change. */
    public int version() { return version; }

    /** Bumped on rotate/flip only. */
    public int shapeVersion() { return shapeVersion; }

    public boolean isLocked() { return locked; }

    /** Locks/unlocks the transform. */
    public void setLocked(boolean locked) { this.locked = locked; }

    /** Moves the origin. Ignored while {@link #isLocked()}. */
    public void setOrigin(int x, int y, int z) {
        if (locked) return;
        applyOrigin(x, y, z);
    }

    /** Rotates 90° clockwise (about Y). Ignored while locked. */
    public void rotateClockwise() {
        setRotation(rotation.turned(1));
    }

    public void setRotation(Rotation next) {
        if (locked) return;
        applyRotation(next);
    }

    public void setFlipped(boolean value) {
        if (locked) return;
        applyFlipped(value);
    }

    public void toggleFlip() { setFlipped(!flipped); }

    /** Applies a transform regardless of the lock. */
    public void applyAuthoritative(int x, int y, int z, Rotation next, boolean flip) {
        // Each part compares on its own, so only the parts that actually change bump the counters.
        applyOrigin(x, y, z);
        applyRotation(next);
        applyFlipped(flip);
    }

    private void applyOrigin(int x, int y, int z) {
        // An unchanged origin leaves version untouched, so caches are not rebuilt.
        if (x == originX && y == originY && z == originZ) return;
        originX = x;
        originY = y;
        originZ = z;
        version++;
    }

    private void applyRotation(Rotation next) {
        // A null rotation is ignored rather than stored.
        if (next == null || next == rotation) return;
        rotation = next;
        version++;
        shapeVersion++;
    }

    private void applyFlipped(boolean value) {
        if (value == flipped) return;
        flipped = value;
        version++;
        shapeVersion++;
    }
}
