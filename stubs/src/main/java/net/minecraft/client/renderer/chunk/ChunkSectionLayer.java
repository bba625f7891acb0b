// Stand-in for Minecraft's ChunkSectionLayer: the layer a block quad is drawn in.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    TRANSLUCENT
}
