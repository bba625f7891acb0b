// Stand-in for Minecraft's MossyCarpetBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class MossyCarpetBlock extends Block {
}
