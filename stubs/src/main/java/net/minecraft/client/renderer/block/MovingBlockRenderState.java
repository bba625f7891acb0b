// Stand-in for Minecraft's MovingBlockRenderState: what is drawn for a moving block; only passed on by Buildprint.
package net.minecraft.client.renderer.block;

public class MovingBlockRenderState {
}
