// Stand-in for Minecraft's CaveVinesBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class CaveVinesBlock extends Block {
}
