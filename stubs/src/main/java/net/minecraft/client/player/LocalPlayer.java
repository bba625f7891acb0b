// Stand-in for Minecraft's LocalPlayer: the client's own player; system messages go to its chat.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** Stand-in only: the chat lines shown to the player, oldest first. */
    public final List<Component> chat = new CopyOnWriteArrayList<>();

    public LocalPlayer(String name) {
        super(name);
    }

    public void sendSystemMessage(Component message) {
        chat.add(message);
    }
}
