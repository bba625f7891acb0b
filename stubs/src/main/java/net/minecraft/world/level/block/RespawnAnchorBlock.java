// Stand-in for Minecraft's RespawnAnchorBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class RespawnAnchorBlock extends Block {
}
