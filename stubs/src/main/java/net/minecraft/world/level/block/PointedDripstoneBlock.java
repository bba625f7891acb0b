// Stand-in for Minecraft's PointedDripstoneBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class PointedDripstoneBlock extends Block {
}
