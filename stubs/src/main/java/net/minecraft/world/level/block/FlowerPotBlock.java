// Stand-in for Minecraft's FlowerPotBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends Block {
}
