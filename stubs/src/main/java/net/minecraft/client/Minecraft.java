// Stand-in for Minecraft's client singleton: the level and player the client is in, the world or
// server joined, and the client thread's task queue that each tick drains.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private final ModelManager modelManager = new ModelManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread = Thread.currentThread();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs now on the client thread; from any other thread, at the client's next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else tasks.add(task);
    }

    /** Stand-in only: one client tick, which runs the tasks handed over from other threads. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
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

    /** Stand-in only: enters a singleplayer world ({@code server} null) or a server, on this thread. */
    public void join(String worldName, ServerData server, ClientLevel level, LocalPlayer player) {
        clientThread = Thread.currentThread();
        singleplayerServer = server == null ? new IntegratedServer(worldName) : null;
        currentServer = server;
        this.level = level;
        this.player = player;
    }

    /** Stand-in only: back to the title screen. */
    public void disconnect() {
        singleplayerServer = null;
        currentServer = null;
        level = null;
        player = null;
    }
}
