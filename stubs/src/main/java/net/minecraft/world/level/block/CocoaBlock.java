// Stand-in for Minecraft's CocoaBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class CocoaBlock extends Block {
}
