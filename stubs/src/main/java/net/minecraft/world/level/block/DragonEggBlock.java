// Stand-in for Minecraft's DragonEggBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class DragonEggBlock extends Block {
}
