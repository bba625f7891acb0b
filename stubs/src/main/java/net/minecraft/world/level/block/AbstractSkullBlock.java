// Stand-in for Minecraft's AbstractSkullBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class AbstractSkullBlock extends Block implements EntityBlock {
}
