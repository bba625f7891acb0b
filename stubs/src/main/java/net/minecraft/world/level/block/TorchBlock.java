// Stand-in for Minecraft's TorchBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
}
