// Stand-in for Minecraft's ButtonBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
}
