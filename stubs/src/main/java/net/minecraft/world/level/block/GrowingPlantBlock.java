// Stand-in for Minecraft's GrowingPlantBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class GrowingPlantBlock extends Block {
}
