// Stand-in for Minecraft's CaveVinesPlantBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class CaveVinesPlantBlock extends Block {
}
