// Stand-in for Minecraft's ClientboundOpenScreenPacket: the server opens a menu of a type under an id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/**
 * Carries no title, unlike Minecraft's packet.
 */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type) implements Packet {
    public int getContainerId() {
        return containerId;
    }

    public MenuType<?> getType() {
        return type;
    }
}
