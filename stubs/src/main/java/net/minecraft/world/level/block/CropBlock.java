// Stand-in for Minecraft's CropBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class CropBlock extends Block {
}
