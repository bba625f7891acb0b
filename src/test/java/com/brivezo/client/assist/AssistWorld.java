/*
 * Test helpers shared by the assist tests: joining a world with a stone floor, building and
 * loading small schematics, aiming the player, handing out items, pressing mouse buttons, and
 * stepping a client tick. A test calls join first, then load, then aims with lookAt and clicks
 * with press and release. It calls tick where the assist works across ticks. The static clock
 * carries the player's tick count forward across joins, so cooldowns from an earlier test cannot
 * block a later one.
 */
package com.brivezo.client.assist;

import com.brivezo.TestWorld;
import com.brivezo.compat.Keys;
import com.brivezo.compat.RawMouse;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.survival.SurvivalRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A stone floor at y 63 to build on, a build loaded on it, and the player's mouse and look. */
final class AssistWorld {
    /**
     * Grows by 100,000 on every join and is never reset, so each new player's tickCount is higher
     * than any earlier one.
     */
    private static int clock;

    private AssistWorld() {}

    /** Joins a world with a stone floor (x, z -8..8), the player at (0.5, 64, 0.5) in game. */
    static ClientLevel join() {
        return join(null);
    }

    /** As {@link #join()}, on the server at {@code serverIp} (null: singleplayer). */
    static ClientLevel join(String serverIp) {
        // Builds from an earlier test are removed before the new world is joined.
        SchematicManager.clear();
        ClientLevel level = TestWorld.join("Assist", serverIp);
        // Covers 17 by 17 cells at y 63, with x and z from -8 to 8 inclusive.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) TestWorld.set(level, x, 63, z, Blocks.STONE);
        // The assist's cooldowns count the player's ticks; a new player continues the count.
        player().tickCount = clock += 100_000;
        // The mouse is marked grabbed, as during play. The drag placement in tick only acts while
        // it is.
        Minecraft.getInstance().mouseHandler.setMouseGrabbed(true);
        return level;
    }

    static LocalPlayer player() {
        return Minecraft.getInstance().player;
    }

    /** A build of the given size with {@code cells} as "x y z state" entries, the rest air. */
    static Schematic build(int w, int h, int l, String... cells) {
        Schematic s = new Schematic(w, h, l);
        // Every cell is set to air first, so cells not listed are explicit air rather than unset.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) for (int z = 0; z < l; z++) s.blocks().set(x, y, z, BlockStateRef.parse("air"));
        for (String cell : cells) {
            // Each entry splits on single spaces into x, y, z and a state. A state must contain no
            // spaces, and an entry with fewer than four parts throws.
            String[] p = cell.split(" ");
            s.blocks().set(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), BlockStateRef.parse(p[3]));
        }
        return s;
    }

    /** Loads {@code s} with its origin at (x, y, z) and waits until its cells are compared with the world. */
    static LoadedSchematic load(Schematic s, int x, int y, int z) {
        Placement p = new Placement();
        p.originX = x;
        p.originY = y;
        p.originZ = z;
        LoadedSchematic loaded = SchematicManager.add("build", s, p);
        // First waits until the build's survival plan matches the current rules version. Then it
        // ticks the diff service until a first comparison exists, meaning a generation above 0.
        TestWorld.tickUntil(() -> loaded.survivalPlanVersion() == SurvivalRules.version());
        Minecraft mc = Minecraft.getInstance();
        TestWorld.tickUntil(() -> {
            DiffService.tick(mc);
            return DiffCache.get(loaded).generation() > 0;
        });
        // Three more diff ticks run after the first generation; statuses read straight after load
        // rely on them.
        for (int i = 0; i < 3; i++) DiffService.tick(mc);
        return loaded;
    }

    static CellStatus status(LoadedSchematic loaded, int x, int y, int z) {
        return DiffCache.get(loaded).status(x, y, z);
    }

    /** Turns the player to look at a point, and lets the client pick what the crosshair is on. */
    static void lookAt(double x, double y, double z) {
        LocalPlayer p = player();
        // The offsets are taken from the eye, not the feet, so the aim follows the ray the
        // crosshair uses.
        double dx = x - p.getX(), dy = y - p.getEyeY(), dz = z - p.getZ();
        // Yaw is atan2(-dx, dz): a point due east (dx 1, dz 0) gives -90 degrees, and a point due
        // south gives 0.
        p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Pitch is negative upward: a point above the eye gives a negative angle.
        p.setXRot((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        // Picking refreshes the crosshair target immediately, so a press straight after sees the
        // new look without a tick.
        Minecraft.getInstance().gameRenderer.pick(1.0F);
    }

    static void give(int slot, ItemLike item, int count) {
        player().getInventory().setItem(slot, new ItemStack(item, count));
    }

    static BlockState at(int x, int y, int z) {
        return Minecraft.getInstance().level.getBlockState(new BlockPos(x, y, z));
    }

    static void press(int button) {
        // The event goes through the game's mouse handler with window handle 0 and no modifiers,
        // the way a real press arrives.
        Minecraft.getInstance().mouseHandler.onButton(0L, new MouseButtonInfo(button, 0), Keys.PRESS);
    }

    static void release(int button) {
        Minecraft.getInstance().mouseHandler.onButton(0L, new MouseButtonInfo(button, 0), Keys.RELEASE);
    }

    /** One client tick with what the mod's end-of-tick hook (BuildprintClient) runs for the assist. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The order is the game's tick, then the diff refresh, then the assist's syncs, then
        // placement while the right button is held, destroying while the left is held, and finally
        // the printer.
        mc.tick();
        DiffService.tick(mc);
        AssistSync.tick(mc);
        ServerLookSync.tick(mc);
        if (BuildAssist.enabled() && ConfigManager.get().assistDragPlace && mc.mouseHandler.isMouseGrabbed()
                && RawMouse.isDown(Keys.MOUSE_BUTTON_RIGHT)) {
            BuildAssist.tryPlace(mc);
        }
        DestroyAssist.tickHeld(mc, RawMouse.isDown(Keys.MOUSE_BUTTON_LEFT));
        Printer.tick(mc);
    }
}
