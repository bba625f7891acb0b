// Stand-in for Minecraft's RedStoneOreBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class RedStoneOreBlock extends Block {
}
