// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server; sent packets are kept.
// The stand-in's server shares the client's world: it applies the sent packets there (sign text,
// crafter slot states, clicks in a block's menu, closing a menu), and what it sends back is handled
// as the client would: block and block-entity updates, opening a menu's screen and a sign's editor.
package net.minecraft.client.multiplayer;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

public class ClientPacketListener {
    /** Stand-in only: the client commands the mods registered when the world was joined (Fabric API's part). */
    public final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    /** Stand-in only: the packets sent to the server, oldest first. */
    public final List<Packet> sent = new CopyOnWriteArrayList<>();
    /** Packets from the server that the client handles at its next tick. */
    private final Queue<Packet> received = new ConcurrentLinkedQueue<>();
    /** The block whose menu the server has open, that menu's id, and the menu over the block's container; null when none. */
    private BlockPos menuAt;
    private int menuId;
    private AbstractContainerMenu menu;

    public void send(Packet packet) {
        sent.add(packet);
        Level level = Minecraft.getInstance().level;
        if (level == null) return;
        if (packet instanceof ServerboundSignUpdatePacket p && level.getBlockEntity(p.pos()) instanceof SignBlockEntity sign) {
            SignText text = sign.getText(p.isFrontText());
            for (int i = 0; i < 4; i++) text = text.setMessage(i, Component.literal(p.lines()[i]));
            sign.setText(text, p.isFrontText());
        } else if (packet instanceof ServerboundContainerSlotStateChangedPacket p && p.containerId() == menuId
                && menuAt != null && level.getBlockEntity(menuAt) instanceof BlockEntity crafter) {
            IntStream others = Arrays.stream(crafter.data.getIntArray("disabled_slots").orElse(new int[0]))
                    .filter(slot -> slot != p.slotId());
            crafter.data.putIntArray("disabled_slots", p.newState() ? others.toArray()
                    : IntStream.concat(others, IntStream.of(p.slotId())).sorted().toArray());
        } else if (packet instanceof ServerboundContainerClosePacket p && p.containerId() == menuId) {
            menuAt = null;
            menu = null;
        }
    }

    /**
     * A command the player typed (without its slash). Stand-in: a client command runs here, its
     * feedback going to the player's chat, and true is returned; false when no client command has
     * that name (the game's own commands are the host's).
     */
    public boolean sendCommand(String command) {
        String name = command.trim().split(" ")[0];
        if (commands.roots().stream().noneMatch(root -> root.getLiteral().equals(name))) return false;
        LocalPlayer player = Minecraft.getInstance().player;
        commands.execute(command, message -> player.sendSystemMessage(message));
        return true;
    }

    /** Stand-in only: the server opens the menu of the block at {@code pos} for the player. */
    public void openMenu(BlockPos pos, MenuType<?> type) {
        menuAt = pos.immutable();
        Minecraft mc = Minecraft.getInstance();
        // Ids here count up from 1 without end, where the game's server wraps them back to 1 after
        // 100.
        menu = type.create(++menuId, mc.player.getInventory(), (Container) mc.level.getBlockEntity(pos));
        handleOpenScreen(new ClientboundOpenScreenPacket(menuId, type));
    }

    /** Stand-in only: the menu with this id that the server has open for the player, over its block's container; null when none. */
    public AbstractContainerMenu serverMenu(int containerId) {
        return menu != null && menuId == containerId ? menu : null;
    }

    /** Stand-in only: a packet from the server, handled at the client's next tick. */
    public void receive(Packet packet) {
        received.add(packet);
    }

    /** Stand-in only: handles the packets received since the last tick (the client tick calls it). */
    public void tick() {
        Packet packet;
        while ((packet = received.poll()) != null) {
            // Only a sign-editor packet is acted on; any other packet received is taken off the
            // queue and dropped, where Minecraft handles each kind it gets.
            if (packet instanceof ClientboundOpenSignEditorPacket p) handleOpenSignEditor(p);
        }
    }

    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        Level level = Minecraft.getInstance().level;
        if (level != null) level.setBlock(packet.getPos(), packet.blockState(), 19);
        Mixins.fire(this, "handleBlockUpdate", "TAIL", packet);
    }

    public void handleChunkBlocksUpdate(ClientboundSectionBlocksUpdatePacket packet) {
        Level level = Minecraft.getInstance().level;
        if (level != null) packet.runUpdates((pos, state) -> level.setBlock(pos, state, 19));
        Mixins.fire(this, "handleChunkBlocksUpdate", "TAIL", packet);
    }

    /** The block entity's new data is already in the world the stand-in's server shares with the client. */
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        // Nothing is read from the packet, where Minecraft's handler loads the packet's data into
        // the block entity at its position.
        Mixins.fire(this, "handleBlockEntityData", "TAIL", packet);
    }

    /** Opens the menu the server opened, with its screen; closing the screen closes the menu. */
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        if (Mixins.fire(this, "handleOpenScreen", "HEAD", packet)) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        // A blank untitled screen stands for the menu's screen, where Minecraft builds the screen
        // registered for the menu type, with the packet's title.
        player.containerMenu = packet.getType().create(packet.getContainerId(), player.getInventory());
        mc.gui.setScreen(new Screen(Component.empty()) {
            @Override
            public void removed() {
                // The close packet goes out whenever this screen is removed, also when another
                // screen merely replaces it, where in Minecraft closing the container screen sends
                // it.
                player.containerMenu = player.inventoryMenu;
                send(new ServerboundContainerClosePacket(packet.getContainerId()));
            }
        });
    }

    /** Opens the editor of the sign the player just placed. */
    public void handleOpenSignEditor(ClientboundOpenSignEditorPacket packet) {
        if (Mixins.fire(this, "handleOpenSignEditor", "HEAD", packet)) return;
        // The packet's position and side are not used, where Minecraft opens the edit screen for
        // the sign at that position, on the side the packet names.
        Minecraft.getInstance().gui.setScreen(new Screen(Component.translatable("sign.edit")) {});
    }
}
