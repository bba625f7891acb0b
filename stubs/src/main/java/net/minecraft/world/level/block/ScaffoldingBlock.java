// Stand-in for Minecraft's ScaffoldingBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class ScaffoldingBlock extends Block {
}
