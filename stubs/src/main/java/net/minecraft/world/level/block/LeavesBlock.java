// Stand-in for Minecraft's LeavesBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
}
