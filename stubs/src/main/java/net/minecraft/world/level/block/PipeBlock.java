// Stand-in for Minecraft's PipeBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class PipeBlock extends Block {
}
