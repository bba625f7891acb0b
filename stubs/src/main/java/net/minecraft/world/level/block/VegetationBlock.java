// Stand-in for Minecraft's VegetationBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class VegetationBlock extends Block {
}
