// Stand-in for Minecraft's ChestType property values.
package net.minecraft.world.level.block.state.properties;

public enum ChestType implements Sided {
    SINGLE, LEFT, RIGHT
}
