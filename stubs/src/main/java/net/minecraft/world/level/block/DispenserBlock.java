// Stand-in for Minecraft's DispenserBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class DispenserBlock extends Block implements EntityBlock {
}
