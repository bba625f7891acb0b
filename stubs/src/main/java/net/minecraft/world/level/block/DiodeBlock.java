// Stand-in for Minecraft's DiodeBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class DiodeBlock extends Block {
}
