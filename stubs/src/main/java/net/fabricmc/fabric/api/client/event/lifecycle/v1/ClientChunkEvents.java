// Stand-in for Fabric API's ClientChunkEvents: only what Buildprint calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    /**
     * Created directly, where Fabric API builds this event through EventFactory.createArrayBacked.
     */
    public static final Event<Load> CHUNK_LOAD = new Event<>();

    private ClientChunkEvents() {}

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel world, LevelChunk chunk);
    }
}
