// Stand-in for Minecraft's BambooStalkBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block {
}
