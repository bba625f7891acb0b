// Stand-in for Minecraft's ServerboundSignUpdatePacket: new text for one face of a sign.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ServerboundSignUpdatePacket(BlockPos pos, boolean isFrontText, String[] lines) implements Packet {
    public ServerboundSignUpdatePacket(BlockPos pos, boolean isFrontText, String l1, String l2, String l3, String l4) {
        this(pos, isFrontText, new String[] {l1, l2, l3, l4});
    }
}
