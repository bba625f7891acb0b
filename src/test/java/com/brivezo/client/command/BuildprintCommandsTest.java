/*
 * Sends /buildprint commands through the player's connection, as if typed in chat. It checks the
 * chat lines they answer with, the report written to the error stream, and the three debug flags
 * they switch. The helper type() notes the chat list's size before each command and returns only
 * the lines added after it, so each answer is read on its own. The flags are static, so tests set
 * or read their current state instead of assuming one left by another test.
 */
package com.brivezo.client.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.DebugFlags;
import com.brivezo.TestWorld;
import com.brivezo.client.debug.Profiler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code /buildprint} as the player types it into chat. */
class BuildprintCommandsTest {
    @TempDir
    static Path game;

    /**
     * One client and one world, named "Commands", serve every test in the class.
     */
    @BeforeAll
    static void start() {
        TestWorld.startClient(game);
        TestWorld.join("Commands", null);
    }

    /** Types {@code /command} and returns the chat lines it answered with. */
    private static List<String> type(String command) {
        List<Component> chat = Minecraft.getInstance().player.chat;
        int before = chat.size();
        // The command goes without its slash, and sendCommand must report it as handled.
        assertTrue(Minecraft.getInstance().player.connection.sendCommand(command));
        // The subList from the old size to the new size holds exactly this command's answer,
        // turned into plain strings.
        return chat.subList(before, chat.size()).stream().map(Component::getString).toList();
    }

    @Test
    void helpListsTheToolsWithTheirStates() {
        // Each flag is put in a known state first, because help ends each tool's line with its
        // current state: dirlog [off], profiler [on], hardcoded [on].
        DebugFlags.setLogDirectionalPlacement(false);
        Profiler.ENABLED = true;
        DebugFlags.setVanillaFastPaths(true);
        List<String> help = type("buildprint");
        // A bare /buildprint and /buildprint help must give identical lines.
        assertEquals(help, type("buildprint help"));
        assertEquals("Buildprint debug tools", help.getFirst());
        assertTrue(help.contains("  /buildprint report — one-shot diagnostic dump (versions, config, schematics)"), help::toString);
        assertTrue(help.stream().anyMatch(l -> l.startsWith("  /buildprint dirlog") && l.endsWith("[off]")), help::toString);
        assertTrue(help.stream().anyMatch(l -> l.startsWith("  /buildprint profiler") && l.endsWith("[on]")), help::toString);
        assertTrue(help.stream().anyMatch(l -> l.startsWith("  /buildprint hardcoded") && l.endsWith("[on]")), help::toString);
    }

    @Test
    void reportWritesTheDiagnosticBlockToTheLog() {
        // The report is written to System.err. The stream is swapped for a buffer and restored in
        // finally, even if the command throws, so later output reaches the real stream.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        List<String> answer;
        try {
            answer = type("buildprint report");
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        assertTrue(text.contains("===== diagnostic report =====") && text.contains("===== end report ====="), text);
        // The world line must come after the report's header, so it belongs inside the block.
        assertTrue(text.indexOf("world: minecraft:overworld") > text.indexOf("===== diagnostic report ====="), text);
        // The chat answer only points at the log; the report itself is not sent to chat.
        assertEquals("Buildprint: diagnostic written to logs/latest.log", answer.getFirst());
    }

    @Test
    void toolsToggleBareAndSwitchWithOnAndOff() {
        toggles("dirlog", DebugFlags::logDirectionalPlacement, "Directional-placement logging");
        toggles("profiler", () -> Profiler.ENABLED, "Profiler");
        toggles("hardcoded", DebugFlags::useVanillaFastPaths, "Hardcoded vanilla rules");
    }

    /**
     * Starts from whatever state the flag has, so it holds in any test order. A bare command flips
     * the flag and answers "<name> off" when it was on, or "<name> ON" when it was off. A second
     * bare command flips it back. "on" is sent twice to show a repeat keeps it on and still
     * answers ON. "off" then leaves it false.
     */
    private static void toggles(String tool, BooleanSupplier state, String name) {
        boolean was = state.getAsBoolean();
        assertTrue(type("buildprint " + tool).getFirst().startsWith(name + (was ? " off" : " ON")));
        assertEquals(!was, state.getAsBoolean());
        type("buildprint " + tool);
        assertEquals(was, state.getAsBoolean());
        for (int i = 0; i < 2; i++) {
            assertTrue(type("buildprint " + tool + " on").getFirst().startsWith(name + " ON"));
            assertTrue(state.getAsBoolean());
        }
        assertTrue(type("buildprint " + tool + " off").getFirst().startsWith(name + " off"));
        assertEquals(false, state.getAsBoolean());
    }
}
