// Stand-in for Minecraft's TrapDoorBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
}
