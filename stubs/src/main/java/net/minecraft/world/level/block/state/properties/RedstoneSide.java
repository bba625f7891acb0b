// Stand-in for Minecraft's RedstoneSide property values.
package net.minecraft.world.level.block.state.properties;

public enum RedstoneSide implements Sided {
    UP, SIDE, NONE
}
