// Stand-in for Minecraft's ObserverBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class ObserverBlock extends Block {
}
