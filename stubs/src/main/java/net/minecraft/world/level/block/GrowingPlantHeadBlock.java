// Stand-in for Minecraft's GrowingPlantHeadBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class GrowingPlantHeadBlock extends GrowingPlantBlock {
}
