// Stand-in for Minecraft's IntegratedServer: the singleplayer world's server, its world name and tasks.
package net.minecraft.client.server;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final String levelName;

    public IntegratedServer(String levelName) {
        this.levelName = levelName;
    }

    public WorldData getWorldData() {
        // Only the level name is backed here, where the game's WorldData holds all of the save's
        // settings.
        return () -> levelName;
    }

    /** The stand-in server has no thread of its own: the task runs now. */
    public void execute(Runnable task) {
        task.run();
    }

    /** The server's level of {@code dimension}: the stand-in server runs the world the client shows, null for others. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        Level shown = Minecraft.getInstance().level;
        return shown != null && shown.dimension().equals(dimension) ? new ServerLevel(shown) : null;
    }
}
