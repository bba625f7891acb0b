// Stand-in for Minecraft's CrafterBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class CrafterBlock extends Block implements EntityBlock {
}
