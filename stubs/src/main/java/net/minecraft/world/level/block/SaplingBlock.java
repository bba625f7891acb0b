// Stand-in for Minecraft's SaplingBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class SaplingBlock extends Block {
}
