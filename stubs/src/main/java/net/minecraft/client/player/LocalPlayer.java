// Stand-in for Minecraft's LocalPlayer: the client's own player with its connection and input;
// system messages go to its chat.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.chat.ChatAbilities;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** Stand-in only: the chat lines shown to the player, oldest first. */
    public final List<Component> chat = new CopyOnWriteArrayList<>();
    /** Stand-in only: the last message shown above the hotbar, or null. */
    public volatile Component overlayMessage;

    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    private final StatsCounter stats;
    private final ClientRecipeBook recipeBook;
    private final ChatAbilities chatAbilities;
    private final Input lastSentInput;

    /**
     * The game has no constructor taking only a name; this one gives the player a new connection,
     * stats, recipe book and chat abilities of its own.
     */
    public LocalPlayer(String name) {
        super(name);
        connection = new ClientPacketListener();
        stats = new StatsCounter();
        recipeBook = new ClientRecipeBook();
        chatAbilities = new ChatAbilities();
        lastSentInput = Input.EMPTY;
    }

    /** A player of the signed-in user in {@code level} on {@code connection}; the stand-in does not keep the flag. */
    public LocalPlayer(Minecraft mc, ClientLevel level, ClientPacketListener connection, StatsCounter stats,
            ClientRecipeBook recipeBook, Input lastSentInput, boolean wasShiftKeyDown, ChatAbilities chatAbilities) {
        super(mc.getUser() == null ? "" : mc.getUser().getName());
        setLevel(level);
        this.connection = connection;
        this.stats = stats;
        this.recipeBook = recipeBook;
        this.chatAbilities = chatAbilities;
        this.lastSentInput = lastSentInput;
    }

    public void sendSystemMessage(Component message) {
        chat.add(message);
    }

    public void sendOverlayMessage(Component message) {
        overlayMessage = message;
    }

    public StatsCounter getStats() {
        return stats;
    }

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public ChatAbilities chatAbilities() {
        return chatAbilities;
    }

    /** The movement keys last reported to the server. */
    public Input getLastSentInput() {
        return lastSentInput;
    }
}
