// Stand-in for Minecraft's EndRodBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class EndRodBlock extends Block {
}
