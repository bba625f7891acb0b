// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server; sent packets are kept.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    /** Stand-in only: the packets sent to the server, oldest first. */
    public final List<Packet> sent = new CopyOnWriteArrayList<>();

    public void send(Packet packet) {
        sent.add(packet);
    }
}
