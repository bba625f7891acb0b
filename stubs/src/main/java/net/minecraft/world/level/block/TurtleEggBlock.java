// Stand-in for Minecraft's TurtleEggBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class TurtleEggBlock extends Block {
}
