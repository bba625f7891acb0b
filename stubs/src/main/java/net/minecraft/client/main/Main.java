// Stand-in for the game's main: does the host's part of starting the mod, as Fabric Loader would,
// joins a stand-in world and takes the player's input from a console (one line per game tick), drawing
// frames between ticks.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.ModMenu;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    /** Chunks loaded around the player, in each direction. */
    private static final int VIEW = 3;
    private static final Minecraft MC = Minecraft.getInstance();

    private static int chatShown;
    private static Component overlayShown;
    private static Screen screenShown;
    /** Where the mouse is on a screen: where it last clicked. */
    private static double mouseX = 160, mouseY = 120;

    private Main() {}

    public static void main(String[] args) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        // The game directory is the first argument, else run, where the game's own main takes it
        // from its --gameDir option.
        loader.setGameDir(Path.of(args.length > 0 ? args[0] : "run"));
        Files.createDirectories(loader.getConfigDir());
        Files.createDirectories(loader.getGameDir().resolve("schematics"));
        Files.createDirectories(loader.getGameDir().resolve("logs"));
        OutputStream log = Files.newOutputStream(loader.getGameDir().resolve("logs/latest.log"));
        System.setErr(new PrintStream(new Tee(System.err, log), true));
        LOGGER.info("Starting stand-in Minecraft {} in {}", "26.2", loader.getGameDir());
        for (Object e : entrypoints(loader, "main")) ((ModInitializer) e).onInitialize();
        for (Object e : entrypoints(loader, "client")) ((ClientModInitializer) e).onInitializeClient();
        readOptions(loader.getGameDir().resolve("options.txt"));
        String world = System.getProperty("game.world", ""), server = System.getProperty("game.server", "");
        join(world.isEmpty() ? "New World" : world, server.isEmpty() ? null : server);
        console();
    }

    private static java.util.List<Object> entrypoints(FabricLoader loader, String key) throws Exception {
        java.util.List<Object> out = new java.util.ArrayList<>();
        for (String name : loader.entrypointClasses(key)) {
            Class<?> cls;
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                // A missing entrypoint class is only logged and skipped here, where Fabric Loader
                // stops the launch with an error.
                LOGGER.warn("Entrypoint {} '{}' is not in this build; skipped", key, name);
                continue;
            }
            out.add(cls.getDeclaredConstructor().newInstance());
        }
        return out;
    }

    /** The saved key bindings, as options.txt keeps them: {@code key_key.buildprint.printer:key.keyboard.p}. */
    private static void readOptions(Path file) throws Exception {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            if (!line.startsWith("key_") || line.indexOf(':') < 0) continue;
            String name = line.substring(4, line.indexOf(':'));
            // Only keyboard bindings are read, where the game loads every option and mouse
            // bindings too: key.keyboard.left.control becomes left_control and so
            // GLFW_KEY_LEFT_CONTROL, while key.mouse.left becomes key_mouse_left, names no GLFW
            // key, and only a warning is logged, the binding keeping its key.
            String key = line.substring(line.indexOf(':') + 1).replace("key.keyboard.", "").replace('.', '_');
            for (KeyMapping mapping : KeyMapping.all()) {
                try {
                    if (mapping.getName().equals(name)) mapping.setKey(keyCode(key));
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("options.txt: {}", e.getMessage());
                }
            }
        }
    }

    /** A flat floor (y 63) over the chunks around the player, who stands on it at 0, 64, 0. */
    private static void join(String world, String server) {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        LocalPlayer player = new LocalPlayer("Player");
        player.setPos(0.5, 64, 0.5);
        MC.join(world, server == null ? null : new ServerData(world, server), level, player);
        loadAround(player);
        System.out.println("Joined " + (server == null ? "world '" + world + "'" : "server " + server)
                + " at 0 64 0; type help for the console's commands");
    }

    private static void loadAround(LocalPlayer player) {
        int px = player.blockPosition().getX() >> 4, pz = player.blockPosition().getZ() >> 4;
        for (int cx = px - VIEW; cx <= px + VIEW; cx++) {
            for (int cz = pz - VIEW; cz <= pz + VIEW; cz++) {
                if (MC.level.hasChunk(cx, cz)) continue;
                MC.level.loadChunk(cx, cz);
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                    MC.level.setBlock(new BlockPos(cx * 16 + x, 63, cz * 16 + z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                }
            }
        }
    }

    /** One line a tick, read on another thread so that the game keeps ticking while none comes. */
    private static void console() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                LOGGER.warn("Console input failed", e);
            }
            lines.add("quit");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        // Unlike the game, which ticks on a clock twenty times a second, each pass here waits for
        // at most three frames or for a console line, whichever comes first, so a typed line ends
        // its tick early and runs before that tick.
        while (true) {
            String line = frames(lines);
            if (line != null && !line.isBlank()) {
                try {
                    if (!run(line.trim())) break;
                } catch (RuntimeException e) {
                    System.out.println("! " + e.getMessage());
                    if (!(e instanceof IllegalArgumentException)) LOGGER.warn("'{}' failed", line, e);
                }
            }
            tick();
        }
        show();
        MC.disconnect();
        System.exit(0);
    }

    private static void tick() {
        MC.tick();
        show();
    }

    /** What came since last shown: chat, the action bar, the screen opened or closed. */
    private static void show() {
        LocalPlayer player = MC.player;
        if (player == null) return;
        List<Component> chat = player.chat;
        while (chatShown < chat.size()) System.out.println("[chat] " + chat.get(chatShown++).getString());
        if (player.overlayMessage != null && player.overlayMessage != overlayShown) {
            System.out.println("[action bar] " + player.overlayMessage.getString());
        }
        overlayShown = player.overlayMessage;
        if (MC.gui.screen() != screenShown) {
            System.out.println(MC.gui.screen() == null ? "[screen closed]" : "[screen] " + MC.gui.screen().getTitle().getString());
        }
        screenShown = MC.gui.screen();
    }

    /** Runs one console line; false to quit. */
    private static boolean run(String line) {
        String[] w = line.split(" +");
        long window = MC.getWindow().handle();
        LocalPlayer player = MC.player;
        switch (w[0]) {
            case "quit" -> { return false; }
            case "help" -> System.out.println("/<command>, key <name> [down|up], mouse left|right|middle [down|up], "
                    + "scroll <n>, look <yaw> <pitch>, tick [n], frame, screen, click <label>|<x> <y>, type <text>, drop <path>, modmenu, quit");
            case "frame" -> System.out.println(MC.gameRenderer.render());
            case "screen" -> {
                Screen screen = screen();
                System.out.println(screen.getTitle().getString());
                for (AbstractWidget widget : screen.children()) {
                    System.out.println("  [" + label(widget) + "]" + (widget instanceof EditBox box ? " " + box.getValue() : "")
                            + (widget.active ? "" : " (inactive)") + (widget.visible ? "" : " (hidden)"));
                }
            }
            case "click" -> click(line.substring(6));
            case "type" -> screen().charTyped(line.substring(5));
            case "drop" -> MC.getWindow().drop(Path.of(line.substring(5)).toAbsolutePath().toString());
            case "modmenu" -> {
                try {
                    ModMenu.configure(MC.gui.screen());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            case "tick" -> {
                for (int i = 1; i < (w.length > 1 ? Integer.parseInt(w[1]) : 1); i++) {
                    tick();
                    frames(new LinkedBlockingQueue<>());
                }
            }
            case "key" -> {
                KeyEvent event = new KeyEvent(keyCode(w[1]), 0, 0);
                for (int action : actions(w, 2)) MC.keyboardHandler.keyPress(window, action, event);
            }
            case "mouse" -> {
                int button = List.of("left", "right", "middle").indexOf(w[1]);
                if (button < 0) throw new IllegalArgumentException("mouse left|right|middle [down|up]");
                for (int action : actions(w, 2)) MC.mouseHandler.onButton(window, new MouseButtonInfo(button, 0), action);
            }
            case "scroll" -> {
                if (MC.gui.screen() == null) MC.mouseHandler.onScroll(window, 0, Double.parseDouble(w[1]));
                else MC.gui.screen().mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(w[1]));
            }
            case "look" -> {
                player.setYRot(Float.parseFloat(w[1]));
                player.setXRot(Float.parseFloat(w[2]));
            }
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("Unknown: " + line + " (help lists the commands)");
                if (!player.connection.sendCommand(line.substring(1)) && !gameCommand(w, player)) {
                    throw new IllegalArgumentException("Unknown or incomplete command: " + line);
                }
            }
        }
        return true;
    }

    /**
     * The time of one tick (a twentieth of a second), in which the window draws three frames, 60 a
     * second, as the game does; a line typed in {@code lines} ends it early and is returned.
     */
    private static String frames(BlockingQueue<String> lines) {
        String line = null;
        try {
            for (int i = 0; i < 3 && line == null; i++) {
                MC.gameRenderer.render();
                line = lines.poll(16, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return line;
    }

    private static Screen screen() {
        if (MC.gui.screen() == null) throw new IllegalArgumentException("No screen is open");
        return MC.gui.screen();
    }

    /** A widget's label; an icon's is its tooltip. */
    private static String label(AbstractWidget widget) {
        String label = widget.getMessage().getString();
        return label.isEmpty() && widget.getTooltip() != null ? widget.getTooltip().message().getString() : label;
    }

    /**
     * Clicks the shown widget labelled {@code label}, else the text drawn so (a tab, a list row); a
     * label that only starts so comes after one that is so; {@code x y}: there. The mouse stays
     * there, for the wheel.
     */
    private static void click(String label) {
        Screen screen = screen();
        String[] at = label.split(" ");
        if (at.length == 2 && at[0].matches("\\d+") && at[1].matches("\\d+")) {
            click(screen, Integer.parseInt(at[0]), Integer.parseInt(at[1]));
            return;
        }
        GuiGraphicsExtractor graphics = Mixins.create(GuiGraphicsExtractor.class, new GuiRenderState(), screen.width, screen.height);
        screen.extractRenderState(graphics, -1, -1, 0.0F);
        for (BiPredicate<String, String> match : List.<BiPredicate<String, String>>of(String::equals, String::startsWith)) {
            for (AbstractWidget widget : screen.children()) {
                if (widget.visible && match.test(label(widget), label)) {
                    click(screen, widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                    return;
                }
            }
            for (GuiGraphicsExtractor.Text text : graphics.drawnAt()) {
                if (match.test(text.text(), label)) {
                    click(screen, text.x() + 2, text.y() + 4);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("Nothing labelled " + label + " on the screen");
    }

    private static void click(Screen screen, double x, double y) {
        mouseX = x;
        mouseY = y;
        MouseButtonEvent click = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(InputConstants.MOUSE_BUTTON_LEFT, 0));
        screen.mouseClicked(click, false);
        screen.mouseReleased(click);
    }

    /** Press then release, or only the one {@code w[at]} names. */
    private static int[] actions(String[] w, int at) {
        if (w.length <= at) return new int[] {InputConstants.PRESS, InputConstants.RELEASE};
        return new int[] {w[at].equals("up") ? InputConstants.RELEASE : InputConstants.PRESS};
    }

    /** A key by its name: one character, or GLFW's name for it (ESCAPE, ENTER, LEFT_CONTROL, F3...). */
    private static int keyCode(String name) {
        if (name.length() == 1) return Character.toUpperCase(name.charAt(0));
        try {
            return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No key named " + name);
        }
    }

    /** The game's own commands, as the server runs them; the world's changes reach the client as updates. */
    private static boolean gameCommand(String[] w, LocalPlayer player) {
        switch (w[0]) {
            case "/setblock" -> place(pos(w, 1, player), pos(w, 1, player), state(w[4]), player);
            // This /fill sets every block in the box with no limit on their number and ignores any
            // word after the block, where the game's /fill refuses too large a volume and reads a
            // mode there.
            case "/fill" -> place(pos(w, 1, player), pos(w, 4, player), state(w[7]), player);
            case "/tp" -> {
                // A whole x or z is used as written here, where the game's /tp adds 0.5 to one
                // written without a decimal point, putting the player in the middle of the block.
                player.setPos(coord(w[1], player.getX(), false), coord(w[2], player.getY(), false), coord(w[3], player.getZ(), false));
                if (w.length > 5) {
                    player.setYRot(Float.parseFloat(w[4]));
                    player.setXRot(Float.parseFloat(w[5]));
                }
                loadAround(player);
            }
            case "/give" -> {
                // The item comes right after /give, with no target as the game's /give needs, and
                // the whole count goes into the first empty slot or onto the first stack of the
                // same item, never split at the item's stack size as the game does.
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getOptional(Identifier.parse(w[1]))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown item " + w[1])), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                Inventory inventory = player.getInventory();
                for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                    ItemStack in = inventory.getItem(slot);
                    if (in.isEmpty() || ItemStack.isSameItemSameComponents(in, stack)) {
                        if (in.isEmpty()) inventory.setItem(slot, stack);
                        else in.grow(stack.getCount());
                        break;
                    }
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static BlockPos pos(String[] w, int at, LocalPlayer player) {
        return new BlockPos((int) Math.floor(coord(w[at], player.getX(), true)), (int) Math.floor(coord(w[at + 1], player.getY(), true)),
                (int) Math.floor(coord(w[at + 2], player.getZ(), true)));
    }

    /** A number, or {@code ~} / {@code ~n} relative to the player (to the block the player is in). */
    private static double coord(String s, double from, boolean block) {
        // A plain number for a block position may have a fraction and is then floored, where the
        // game takes only whole numbers there.
        if (!s.startsWith("~")) return Double.parseDouble(s);
        return (block ? Math.floor(from) : from) + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
    }

    /** {@code id} or {@code id[name=value,...]}. */
    private static BlockState state(String text) {
        int bracket = text.indexOf('[');
        Identifier id = Identifier.parse(bracket < 0 ? text : text.substring(0, bracket));
        BlockState state = BuiltInRegistries.BLOCK.getOptional(id)
                .orElseThrow(() -> new IllegalArgumentException("Unknown block " + id)).defaultBlockState();
        if (bracket < 0) return state;
        for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            String[] kv = pair.split("=");
            Property<?> property = state.getProperties().stream().filter(p -> p.getName().equals(kv[0])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No property " + kv[0]));
            state = with(state, property, kv[1]);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value)
                .orElseThrow(() -> new IllegalArgumentException("No value " + value + " for " + property.getName())));
    }

    private static void place(BlockPos from, BlockPos to, BlockState state, LocalPlayer player) {
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++) {
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++) {
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    player.level().setBlock(pos, state, 3);
                    player.connection.handleBlockUpdate(new ClientboundBlockUpdatePacket(pos, state));
                }
            }
        }
    }

    /** The log goes to the console and to logs/latest.log, as the game's does. */
    private static final class Tee extends OutputStream {
        private final OutputStream a, b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws java.io.IOException {
            a.write(bytes, off, len);
            b.write(bytes, off, len);
        }

        @Override
        public void flush() throws java.io.IOException {
            a.flush();
            b.flush();
        }
    }
}
