// Stand-in for Minecraft's CactusBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
}
