// Stand-in for Minecraft's DecoratedPotBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class DecoratedPotBlock extends Block implements EntityBlock {
}
