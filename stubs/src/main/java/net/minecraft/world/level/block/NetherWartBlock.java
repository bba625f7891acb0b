// Stand-in for Minecraft's NetherWartBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class NetherWartBlock extends Block {
}
