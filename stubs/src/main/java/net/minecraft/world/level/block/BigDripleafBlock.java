// Stand-in for Minecraft's BigDripleafBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class BigDripleafBlock extends Block {
}
