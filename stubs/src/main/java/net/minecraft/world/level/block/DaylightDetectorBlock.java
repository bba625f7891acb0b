// Stand-in for Minecraft's DaylightDetectorBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class DaylightDetectorBlock extends Block implements EntityBlock {
}
