// Stand-in for Minecraft's StemBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class StemBlock extends Block {
}
