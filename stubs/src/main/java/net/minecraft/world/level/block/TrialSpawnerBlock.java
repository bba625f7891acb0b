// Stand-in for Minecraft's TrialSpawnerBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class TrialSpawnerBlock extends Block implements EntityBlock {
}
