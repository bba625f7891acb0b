// Stand-in for Minecraft's LightningRodBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class LightningRodBlock extends Block {
}
