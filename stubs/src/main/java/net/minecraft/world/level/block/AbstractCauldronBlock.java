// Stand-in for Minecraft's AbstractCauldronBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class AbstractCauldronBlock extends Block {
}
