// Stand-in for Minecraft's CrossCollisionBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class CrossCollisionBlock extends Block {
}
