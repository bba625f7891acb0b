// Stand-in for Minecraft's ClientboundOpenSignEditorPacket: the server opens a sign's editor.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;

public final class ClientboundOpenSignEditorPacket {
    private final BlockPos pos;
    private final boolean isFrontText;

    public ClientboundOpenSignEditorPacket(BlockPos pos, boolean isFrontText) {
        this.pos = pos;
        this.isFrontText = isFrontText;
    }

    public BlockPos getPos() {
        return pos;
    }

    public boolean isFrontText() {
        return isFrontText;
    }
}
