// Stand-in for Minecraft's FenceGateBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
}
