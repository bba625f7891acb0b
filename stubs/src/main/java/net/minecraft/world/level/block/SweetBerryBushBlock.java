// Stand-in for Minecraft's SweetBerryBushBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock extends Block {
}
