// Stand-in for Minecraft's BasePressurePlateBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class BasePressurePlateBlock extends Block {
}
