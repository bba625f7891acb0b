// Stand-in for Minecraft's ChiseledBookShelfBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class ChiseledBookShelfBlock extends Block implements EntityBlock {
}
