/*
 * Test helpers for setting up the game: they set the game directory and run the mod's entrypoints,
 * join a world with a player and loaded chunks, write blocks, and tick the client until a
 * condition holds. Tests call start or startClient once, then join, and then drive everything
 * through ticks.
 */
package com.brivezo;

import static org.junit.jupiter.api.Assertions.fail;

import com.brivezo.client.BuildprintClient;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The host's part for tests: a game directory, the mod's start, and stand-in worlds to join. */
public final class TestWorld {
    private TestWorld() {}

    /** Points the game at {@code gameDir} and runs the mod's common entrypoint, as the start does. */
    public static void start(Path gameDir) {
        // The game directory is set before the initializer runs, so anything the entrypoint
        // resolves against it lands in the test's directory.
        FabricLoader.getInstance().setGameDir(gameDir);
        new Buildprint().onInitialize();
    }

    /** The whole start: the common entrypoint, then the client's (keys, commands, tick hooks). */
    public static void startClient(Path gameDir) {
        start(gameDir);
        // The common entrypoint always runs before the client one, matching the order the comment
        // above describes.
        new BuildprintClient().onInitializeClient();
    }

    /** Joins a singleplayer world (or, with a server address, a server) with chunks -3..3 loaded. */
    public static ClientLevel join(String world, String serverIp) {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        // Loads a 7 by 7 square of chunks around the origin chunk.
        for (int cx = -3; cx <= 3; cx++) for (int cz = -3; cz <= 3; cz++) level.loadChunk(cx, cz);
        LocalPlayer player = new LocalPlayer("Builder");
        // The player stands at the centre of block column 0, 0 at height 64.
        player.setPos(0.5, 64, 0.5);
        // A null server address passes no ServerData, which is how the singleplayer case is
        // chosen.
        Minecraft.getInstance().join(world, serverIp == null ? null : new ServerData(world, serverIp), level, player);
        return level;
    }

    public static void set(Level level, int x, int y, int z, BlockState state) {
        // Flag 3 combines vanilla's block-update and send-to-clients flags.
        level.setBlock(new BlockPos(x, y, z), state, 3);
    }

    /**
     * Uses the block's default state.
     */
    public static void set(Level level, int x, int y, int z, Block block) {
        set(level, x, y, z, block.defaultBlockState());
    }

    /** Runs client ticks until {@code done} holds, failing after ten seconds. */
    public static void tickUntil(BooleanSupplier done) {
        // The deadline is ten seconds in nanoseconds.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            // The condition is checked before every tick, so a condition that already holds
            // returns without ticking.
            if (System.nanoTime() > deadline) fail("timed out");
            Minecraft.getInstance().tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
