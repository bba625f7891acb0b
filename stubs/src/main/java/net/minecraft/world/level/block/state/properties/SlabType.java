// Stand-in for Minecraft's SlabType property values.
package net.minecraft.world.level.block.state.properties;

public enum SlabType implements Sided {
    TOP, BOTTOM, DOUBLE
}
