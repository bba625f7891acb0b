// Stand-in for Minecraft's CakeBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class CakeBlock extends Block {
}
