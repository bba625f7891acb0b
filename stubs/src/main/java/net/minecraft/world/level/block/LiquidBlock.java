// Stand-in for Minecraft's LiquidBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
}
