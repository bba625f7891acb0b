/*
 * Launches the game's main class in a separate JVM, using the current classpath and a chosen game
 * directory. It types console commands into the child's standard input and checks what the child
 * printed. The two temporary directories are static, so they outlive single tests. The first start
 * in a directory sees the onboarding or import screen, and a later start in the same directory
 * must skip it, because the first run's saved state persists there.
 */
package com.brivezo.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start the README gives: the game's main runs the mod, and the player types to its console. */
class StartTest {
    @TempDir
    static Path game;
    @TempDir
    static Path upgraded;

    /** One start in the game directory with {@code lines} typed; what the console printed. */
    private static String start(String... lines) throws Exception {
        // Always uses the shared game directory, so successive calls see each other's saved state.
        return start(game, lines);
    }

    private static String start(Path dir, String... lines) throws Exception {
        // Standard error is discarded so that only console output is captured and the child cannot
        // block on a full error pipe.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main", dir.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing the stream after writing ends the child's input. Every line ends in a newline,
        // the last one included.
        try (OutputStream in = game.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waiting, so the child cannot stall on a full output pipe.
        // readAllBytes returns once the child closes its output.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The 60 s bound fails the test with the captured output as its message instead of
        // hanging.
        assertTrue(game.waitFor(60, SECONDS), out);
        return out;
    }

    @Test
    void onboardingShowsOnTheFirstStartOnly() throws Exception {
        String first = start("tick", "key ESCAPE", "quit");
        assertTrue(first.contains("[screen] Welcome to Buildprint"), first);
        String later = start("tick 5", "quit");
        assertTrue(later.contains("Joined world"), later);
        assertFalse(later.contains("Welcome to Buildprint"), later);
    }

    @Test
    void withTheOnboardingDoneLitematicaPlacementsAreOfferedOnce() throws Exception {
        // Marking onboarding complete in the config skips the welcome screen, so the import offer
        // is the first screen shown.
        Files.writeString(Files.createDirectories(upgraded.resolve("config/buildprint")).resolve("config.json"),
                "{\"onboardingComplete\": true}");
        Path dir = Files.createDirectories(upgraded.resolve("config/litematica/Castle"));
        Files.writeString(dir.resolve("data_dim_minecraft_overworld.json"), """
                {"placements": [{"schematic": "keep.litematic", "name": "Keep", "pos": [5, 64, 9]}]}""");
        String first = start(upgraded, "tick", "click Import", "quit");
        assertTrue(first.contains("[screen] Import from Litematica"), first);
        assertTrue(first.contains("Imported 1 placement(s) from Litematica"), first);
        String later = start(upgraded, "tick 5", "quit");
        assertTrue(later.contains("Joined world"), later);
        assertFalse(later.contains("Import from Litematica"), later);
    }
}
