// Stand-in for Minecraft's Rotation: quarter turns clockwise seen from above.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE(0), CLOCKWISE_90(1), CLOCKWISE_180(2), COUNTERCLOCKWISE_90(3);

    private final int quarters;

    Rotation(int quarters) {
        this.quarters = quarters;
    }

    public Direction rotate(Direction d) {
        for (int i = 0; i < quarters; i++) d = d.getClockWise();
        return d;
    }

    /** A rotation value out of {@code steps} per full turn (signs use 16). */
    public int rotate(int value, int steps) {
        return (value + quarters * steps / 4) % steps;
    }
}
