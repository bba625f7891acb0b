// Stand-in for Minecraft's SugarCaneBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class SugarCaneBlock extends Block {
}
