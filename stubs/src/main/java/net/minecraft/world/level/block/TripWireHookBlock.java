// Stand-in for Minecraft's TripWireHookBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class TripWireHookBlock extends Block {
}
