// Stand-in for Minecraft's BellBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class BellBlock extends Block implements EntityBlock {
}
