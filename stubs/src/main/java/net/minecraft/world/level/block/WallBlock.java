// Stand-in for Minecraft's WallBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class WallBlock extends Block {
}
