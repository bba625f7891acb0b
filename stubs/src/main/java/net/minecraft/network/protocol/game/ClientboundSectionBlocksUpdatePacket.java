// Stand-in for Minecraft's ClientboundSectionBlocksUpdatePacket: new states of several blocks of one
// chunk section.
package net.minecraft.network.protocol.game;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundSectionBlocksUpdatePacket(Map<BlockPos, BlockState> states) implements Packet {
    /** Hands each position and its new state to {@code consumer}, through one reused mutable position. */
    public void runUpdates(BiConsumer<BlockPos, BlockState> consumer) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        states.forEach((p, state) -> consumer.accept(pos.set(p.getX(), p.getY(), p.getZ()), state));
    }
}
