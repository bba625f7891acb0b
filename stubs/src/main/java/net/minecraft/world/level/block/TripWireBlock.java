// Stand-in for Minecraft's TripWireBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class TripWireBlock extends Block {
}
