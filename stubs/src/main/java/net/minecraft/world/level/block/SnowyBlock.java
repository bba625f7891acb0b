// Stand-in for Minecraft's SnowyBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class SnowyBlock extends Block {
}
