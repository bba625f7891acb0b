// Stand-in for Minecraft's BedBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class BedBlock extends Block implements EntityBlock {
}
