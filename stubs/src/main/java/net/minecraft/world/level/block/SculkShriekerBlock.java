// Stand-in for Minecraft's SculkShriekerBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class SculkShriekerBlock extends Block implements EntityBlock {
}
