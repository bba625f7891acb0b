// Stand-in for Minecraft's BaseRailBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class BaseRailBlock extends Block {
}
