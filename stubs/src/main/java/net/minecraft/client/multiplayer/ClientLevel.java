// Stand-in for Minecraft's ClientLevel: the level the client shows; a chunk arriving is told to the
// mods' chunk-load listeners.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    @Override
    public LevelChunk loadChunk(int cx, int cz) {
        boolean arriving = !hasChunk(cx, cz);
        LevelChunk chunk = super.loadChunk(cx, cz);
        if (arriving) {
            for (ClientChunkEvents.Load listener : ClientChunkEvents.CHUNK_LOAD.listeners()) listener.onChunkLoad(this, chunk);
        }
        return chunk;
    }
}
