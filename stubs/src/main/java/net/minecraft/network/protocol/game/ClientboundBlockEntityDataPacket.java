// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: new data for the block entity at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;

public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet {
    public BlockPos getPos() {
        return pos;
    }
}
