// Stand-in for Minecraft's DetectorRailBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class DetectorRailBlock extends Block {
}
