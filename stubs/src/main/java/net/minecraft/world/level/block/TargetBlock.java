// Stand-in for Minecraft's TargetBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class TargetBlock extends Block {
}
