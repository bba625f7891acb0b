// Stand-in for Minecraft's FarmlandBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class FarmlandBlock extends Block {
}
