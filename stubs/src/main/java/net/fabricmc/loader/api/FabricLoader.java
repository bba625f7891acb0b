// Stand-in for Fabric Loader: game and config dirs, the mods found as fabric.mod.json on the
// classpath (plus the game and the loader), and their entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("run").toAbsolutePath();
    private final Map<String, String> versions = new LinkedHashMap<>();
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();

    private FabricLoader() {
        versions.put("minecraft", "26.2");
        versions.put("fabricloader", "0.18.4");
        versions.put("java", Runtime.version().feature() + "");
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    versions.put(mod.get("id").getAsString(), mod.get("version").getAsString());
                    if (mod.has("entrypoints")) {
                        for (var e : mod.getAsJsonObject("entrypoints").entrySet()) {
                            for (JsonElement cls : e.getValue().getAsJsonArray()) {
                                // Of the object form only value is read; an adapter entry is
                                // ignored here, while Fabric Loader uses it to pick the language
                                // adapter.
                                String name = cls.isJsonObject() ? cls.getAsJsonObject().get("value").getAsString()
                                        : cls.getAsString();
                                entrypoints.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(name);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the start points the loader at the game directory it was given. */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return versions.containsKey(id);
    }

    /** Stand-in only: the ids of the game and every mod found. */
    public java.util.Set<String> modIds() {
        return versions.keySet();
    }

    public Optional<ModContainer> getModContainer(String id) {
        String version = versions.get(id);
        if (version == null) return Optional.empty();
        ModMetadata meta = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return () -> version;
            }
        };
        // Each call builds a new container whose metadata gives only the id and version, while
        // Fabric Loader keeps one container per mod with its full metadata.
        return Optional.of(() -> meta);
    }

    /** Stand-in only: the class names listed under an entrypoint key, in file order. */
    public List<String> entrypointClasses(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }
}
