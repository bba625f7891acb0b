// Stand-in for Minecraft's LeverBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class LeverBlock extends Block {
}
