// Stand-in for Minecraft's AmethystClusterBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class AmethystClusterBlock extends Block {
}
