// Stand-in for Minecraft's QuadParticleRenderState: a group of particles drawn as quads; only passed on by Buildprint.
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
