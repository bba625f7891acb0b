// Stand-in for Minecraft's ChestBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class ChestBlock extends Block implements EntityBlock {
}
