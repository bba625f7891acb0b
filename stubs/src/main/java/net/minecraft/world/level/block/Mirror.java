// Stand-in for Minecraft's Mirror: LEFT_RIGHT flips north and south, FRONT_BACK east and west.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction d) {
        Direction.Axis flipped = this == LEFT_RIGHT ? Direction.Axis.Z : this == FRONT_BACK ? Direction.Axis.X : null;
        return d.getAxis() == flipped ? d.getOpposite() : d;
    }

    /** A rotation value out of {@code steps} per full turn, where 0 faces south. */
    public int mirror(int value, int steps) {
        return switch (this) {
            case NONE -> value;
            case LEFT_RIGHT -> Math.floorMod(steps / 2 - value, steps);
            case FRONT_BACK -> Math.floorMod(-value, steps);
        };
    }
}
