// Stand-in for Minecraft's LadderBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class LadderBlock extends Block {
}
