// Stand-in for Minecraft's StairsShape property values.
package net.minecraft.world.level.block.state.properties;

public enum StairsShape implements Sided {
    STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT
}
