// Stand-in for Minecraft's ComposterBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class ComposterBlock extends Block {
}
