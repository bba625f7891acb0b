// Stand-in for Minecraft's ComparatorMode property values.
package net.minecraft.world.level.block.state.properties;

public enum ComparatorMode implements Sided {
    COMPARE, SUBTRACT
}
