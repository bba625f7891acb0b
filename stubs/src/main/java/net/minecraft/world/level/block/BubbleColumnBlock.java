// Stand-in for Minecraft's BubbleColumnBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class BubbleColumnBlock extends Block {
}
