// Stand-in for the game's main: does the host's part of starting the mod, as Fabric Loader would.
package net.minecraft.client.main;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private Main() {}

    public static void main(String[] args) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(Path.of(args.length > 0 ? args[0] : "run"));
        Files.createDirectories(loader.getConfigDir());
        Files.createDirectories(loader.getGameDir().resolve("schematics"));
        LOGGER.info("Starting stand-in Minecraft {} in {}", "26.2", loader.getGameDir());
        for (Object e : entrypoints(loader, "main")) ((ModInitializer) e).onInitialize();
        for (Object e : entrypoints(loader, "client")) ((ClientModInitializer) e).onInitializeClient();
    }

    private static java.util.List<Object> entrypoints(FabricLoader loader, String key) throws Exception {
        java.util.List<Object> out = new java.util.ArrayList<>();
        for (String name : loader.entrypointClasses(key)) {
            Class<?> cls;
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                LOGGER.warn("Entrypoint {} '{}' is not in this build; skipped", key, name);
                continue;
            }
            out.add(cls.getDeclaredConstructor().newInstance());
        }
        return out;
    }
}
