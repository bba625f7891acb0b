// Stand-in for Minecraft's BlockBehaviour: the base of every block.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
}
