// Stand-in for Minecraft's JukeboxBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class JukeboxBlock extends Block implements EntityBlock {
}
