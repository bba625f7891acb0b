// Stand-in for Minecraft's ServerLevel: a level as the integrated server holds it.
// The stand-in's server runs the world the client shows: reads and writes go to that one store,
// and a block update it sends reaches the client's packet handling.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final Level world;

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
        world = this;
    }

    /** Stand-in only: the server's side of {@code world}, the level the client shows. */
    public ServerLevel(Level world) {
        super(world.dimension());
        this.world = world;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return world == this ? super.getBlockState(pos) : world.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return world == this ? super.getBlockEntity(pos) : world.getBlockEntity(pos);
    }

    /** Tells the client the block, and its block entity's data, changed. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        ClientPacketListener client = Minecraft.getInstance().getConnection();
        if (client == null) return;
        // Calls the client's handlers at once, on this thread, where Minecraft queues the change
        // and sends it with the chunk's next broadcast.
        client.handleBlockUpdate(new ClientboundBlockUpdatePacket(pos.immutable(), newState));
        BlockEntity be = getBlockEntity(pos);
        if (be != null) {
            client.handleBlockEntityData(new ClientboundBlockEntityDataPacket(pos.immutable(),
                    be.saveWithFullMetadata(registryAccess())));
        }
    }
}
