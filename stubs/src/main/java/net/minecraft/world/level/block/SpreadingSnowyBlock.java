// Stand-in for Minecraft's SpreadingSnowyBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class SpreadingSnowyBlock extends SnowyBlock {
}
