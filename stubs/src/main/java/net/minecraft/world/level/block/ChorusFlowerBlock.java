// Stand-in for Minecraft's ChorusFlowerBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class ChorusFlowerBlock extends Block {
}
