// Stand-in for Minecraft's Packet: what a connection sends or receives (the stand-in's packets are
// plain values).
package net.minecraft.network.protocol;

public interface Packet {}
