// Stand-in for Minecraft's FireBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class FireBlock extends Block {
}
