// Stand-in for Minecraft's SculkSensorBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class SculkSensorBlock extends Block implements EntityBlock {
}
