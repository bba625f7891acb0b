// Stand-in for Minecraft's IntegratedServer: the singleplayer world's server, only its world name.
package net.minecraft.client.server;

import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final String levelName;

    public IntegratedServer(String levelName) {
        this.levelName = levelName;
    }

    public WorldData getWorldData() {
        return () -> levelName;
    }
}
