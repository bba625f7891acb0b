// Stand-in for Minecraft's FrostedIceBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class FrostedIceBlock extends Block {
}
