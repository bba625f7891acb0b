// Stand-in for Minecraft's CarpetBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class CarpetBlock extends Block {
}
