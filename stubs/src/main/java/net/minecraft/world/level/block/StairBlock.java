// Stand-in for Minecraft's StairBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class StairBlock extends Block {
}
