// Stand-in for Minecraft's NoteBlock: the block family Buildprint tests with instanceof.
package net.minecraft.world.level.block;

public class NoteBlock extends Block {
}
