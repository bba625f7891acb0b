// Stand-in for Minecraft's BeehiveBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class BeehiveBlock extends Block implements EntityBlock {
}
