// Stand-in for Minecraft's ServerboundContainerSlotStateChangedPacket: a menu slot turned on or off
// (a crafter's slots).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerSlotStateChangedPacket(int slotId, int containerId, boolean newState)
        implements Packet {}
