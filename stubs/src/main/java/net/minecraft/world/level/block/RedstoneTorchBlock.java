// Stand-in for Minecraft's RedstoneTorchBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class RedstoneTorchBlock extends Block {
}
