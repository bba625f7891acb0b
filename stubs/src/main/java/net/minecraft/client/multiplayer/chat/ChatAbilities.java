// Stand-in for Minecraft's ChatAbilities: handed on to a new LocalPlayer; Buildprint reads nothing from it.
package net.minecraft.client.multiplayer.chat;

public class ChatAbilities {
}
