// Stand-in for Minecraft's client singleton: the level and player the client is in, the world or
// server joined, the client's handlers and renderers, and the client thread's task queue that each
// tick drains.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Minecraft implements Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    public volatile MultiPlayerGameMode gameMode;
    /** What the crosshair points at; null when nothing. */
    public volatile HitResult hitResult;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final BlockColors blockColors = new BlockColors();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private volatile Entity cameraEntity;
    private volatile User user;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private final ModelManager modelManager = new ModelManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread = Thread.currentThread();
    private volatile int fps;
    private int framesCounted;
    private volatile long fpsSince, lastFrameNanos;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs now on the client thread; from any other thread, at the client's next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else tasks.add(task);
    }

    /**
     * Stand-in only: one client tick, which runs the tasks handed over from other threads and the
     * packets the server sent, ticks the level's time and the player, picks what the crosshair
     * points at, ticks the open screen, and ends with the mods' end-of-tick listeners.
     */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        ClientPacketListener connection = getConnection();
        if (connection != null) connection.tick();
        if (level != null) level.tickTime();
        if (player != null) player.tick();
        gameRenderer.pick(1.0F);
        if (gui.screen() != null) gui.screen().tick();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(this);
    }

    /** A left click: hits the block in the crosshair; true when one was hit. */
    public boolean startAttack() {
        var cir = Mixins.fireReturnable(this, "startAttack", "HEAD", false);
        if (cir.isCancelled()) return cir.getReturnValue();
        if (!(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK || gameMode == null) return false;
        // Calls continueDestroyBlock where the game's startAttack calls startDestroyBlock, and an
        // aimed entity is not attacked here as it is in the game.
        gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection());
        player.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    /** The left button held through a tick: keeps breaking the aimed block, or stops. */
    public void continueAttack(boolean leftClick) {
        if (Mixins.fire(this, "continueAttack", "HEAD", leftClick) || gameMode == null) return;
        if (leftClick && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection());
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    /** A right click: uses the held item on the block in the crosshair, else on its own. */
    public void startUseItem() {
        if (Mixins.fire(this, "startUseItem", "HEAD") || gameMode == null || player == null) return;
        // Only the main hand is tried here; the game tries the main hand then the off hand and
        // also handles aimed entities.
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit).consumesAction()) {
            player.swing(InteractionHand.MAIN_HAND);
            return;
        }
        gameMode.useItem(player, InteractionHand.MAIN_HAND);
    }

    /** A middle click: selects the aimed block's item from the hotbar, or in creative puts it there. */
    public void pickBlockOrEntity() {
        if (Mixins.fire(this, "pickBlockOrEntity", "HEAD") || player == null || level == null) return;
        if (!(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        // Picks locally from the block's item; the game's middle click sends a pick request to the
        // server, which chooses and fills the slot.
        Item item = level.getBlockState(hit.getBlockPos()).getBlock().asItem();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < 9; slot++) {
            if (item != Items.AIR && inventory.getItem(slot).getItem() == item) {
                inventory.setSelectedSlot(slot);
                return;
            }
        }
        if (player.isCreative() && item != Items.AIR) {
            ItemStack stack = new ItemStack(item);
            inventory.setItem(inventory.getSelectedSlot(), stack);
            gameMode.handleCreativeModeItemAdd(stack, 36 + inventory.getSelectedSlot());
        }
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public User getUser() {
        return user;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * True while the game is drawing frames (one in the last second): the stand-in has no native
     * window to ask for the focus, and a window in the background draws none.
     */
    public boolean isWindowActive() {
        return lastFrameNanos != 0 && System.nanoTime() - lastFrameNanos < 1_000_000_000L;
    }

    /** Frames drawn in the last full second. */
    public int getFps() {
        return fps;
    }

    /** Stand-in only: the game renderer counts a frame drawn; each full second the count becomes the frame rate. */
    public void countFrame() {
        long now = System.nanoTime();
        if (fpsSince == 0) fpsSince = now;
        lastFrameNanos = now;
        framesCounted++;
        if (now - fpsSince >= 1_000_000_000L) {
            fps = framesCounted;
            framesCounted = 0;
            fpsSince = now;
        }
    }

    /** True when no screen is open that another would interrupt. */
    public boolean canInterruptScreen() {
        return gui.screen() == null;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /**
     * Stand-in only: enters a singleplayer world ({@code server} null) or a server, on this thread;
     * the mods register their client commands on the new connection, and the game takes the mouse.
     */
    public void join(String worldName, ServerData server, ClientLevel level, LocalPlayer player) {
        clientThread = Thread.currentThread();
        singleplayerServer = server == null ? new IntegratedServer(worldName) : null;
        currentServer = server;
        this.level = level;
        this.player = player;
        player.setLevel(level);
        gameMode = new MultiPlayerGameMode();
        cameraEntity = player;
        user = new User(player.getName().getString());
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            // Fabric API hands listeners a CommandBuildContext where this stub passes null, and it
            // fires the event when the server's command tree arrives rather than on join.
            callback.register(player.connection.commands, null);
        }
        mouseHandler.setMouseGrabbed(true);
    }

    /** Stand-in only: back to the title screen, after the mods' disconnect listeners ran. */
    public void disconnect() {
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(getConnection(), this);
        }
        singleplayerServer = null;
        currentServer = null;
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        cameraEntity = null;
        mouseHandler.setMouseGrabbed(false);
    }
}
