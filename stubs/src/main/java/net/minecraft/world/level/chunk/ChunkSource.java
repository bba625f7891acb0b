// Stand-in for Minecraft's ChunkSource: the level's loaded chunks.
package net.minecraft.world.level.chunk;

public interface ChunkSource {
    /** The chunk if it is loaded, else null; never loads one. */
    LevelChunk getChunkNow(int chunkX, int chunkZ);
}
