// Stand-in for Minecraft's VaultBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class VaultBlock extends Block implements EntityBlock {
}
