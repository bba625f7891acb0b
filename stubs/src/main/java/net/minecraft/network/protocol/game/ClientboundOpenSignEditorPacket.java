// Stand-in for Minecraft's ClientboundOpenSignEditorPacket: the server opens a sign's editor.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/**
 * Has no front-or-back flag, unlike Minecraft's packet.
 */
public final class ClientboundOpenSignEditorPacket implements Packet {
    private final BlockPos pos;

    public ClientboundOpenSignEditorPacket(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }
}
