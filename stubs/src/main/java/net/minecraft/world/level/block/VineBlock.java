// Stand-in for Minecraft's VineBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class VineBlock extends Block {
}
