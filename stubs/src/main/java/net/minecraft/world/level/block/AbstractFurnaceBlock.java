// Stand-in for Minecraft's AbstractFurnaceBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends Block implements EntityBlock {
}
