package com.brivezo.client;

import com.brivezo.Buildprint;
import com.brivezo.compat.McVersion;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Drag-and-drop a schematic file onto the game window to load it — no command needed. Registers a
 * GLFW drop callback once a world is up (the window handle exists by then) and, on drop, loads any
 * dropped file Buildprint can read.
 *
 * <p>The LWJGL drop API is driven entirely by reflection — there is <em>no compile-time
 * reference</em> to {@code org.lwjgl.glfw.GLFWDropCallback}/{@code GLFW}. If the drop API is absent,
 * the registration fails with a warning and drag-drop is skipped; the mod keeps running.
 *
 * <p><b>Chains, never replaces.</b> We install our callback, then re-invoke whatever callback was
 * already registered (if any) with the same arguments, so we just <em>add</em> drag-drop without
 * disturbing another mod.
 */
public final class FileDropHandler {

    private FileDropHandler() {}

    /**
     * Set before the attempt, so a failed install is not retried on every tick.
     */
    private static boolean installed;
    /** The callback that was registered before us (null = none), to re-invoke. Opaque object. */
    private static Object previous;

    /** Install once, on the first client tick that has a live window. Idempotent. */
    public static void install(long window) {
        // A zero handle means no window yet; installed stays false and a later tick tries again.
        if (installed || window == 0L) return;
        installed = true;
        // Marked installed even here, so this check runs once and no callback is ever registered
        // on these versions.
        if (McVersion.IS_26_3_PLUS) return; // drag-drop is skipped on 26.3+
        try {
            Class<?> callbackI = Class.forName("org.lwjgl.glfw.GLFWDropCallbackI");
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            Class<?> dropCallback = Class.forName("org.lwjgl.glfw.GLFWDropCallback");

            // dynamic proxy = our implementation of the single-method GLFWDropCallbackI
            InvocationHandler handler = (proxy, method, args) -> {
                // Default interface methods run their own implementation instead of the drop
                // logic.
                if (method.isDefault()) {
                    return InvocationHandler.invokeDefault(proxy, method, args);
                }
                // Object methods use identity semantics, so the proxy can be compared, hashed or
                // printed without reaching the drop code.
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        default -> "Buildprint drop callback";
                    };
                }
                // Only the three-argument invoke is a drop: window, file count, and a native
                // pointer to the array of path strings.
                if ("invoke".equals(method.getName()) && args != null && args.length == 3) {
                    long win = (Long) args[0];
                    int count = (Integer) args[1];
                    long names = (Long) args[2];
                    for (int i = 0; i < count; i++) {
                        // Paths are read inside the callback because GLFW keeps the path array
                        // valid only until the callback returns.
                        String raw = (String) dropCallback
                                .getMethod("getName", long.class, int.class)
                                .invoke(null, names, i);
                        handleDropped(raw);
                    }
                    // Chain: hand the same event to whatever callback existed before us.
                    chainPrevious(callbackI, win, count, names);
                }
                // The drop callback returns void, so null is the only valid result.
                return null;
            };
            Object ours = Proxy.newProxyInstance(
                    FileDropHandler.class.getClassLoader(), new Class<?>[] {callbackI}, handler);
            // glfwSetDropCallback returns the callback it replaced, or null, and that value is
            // kept for chaining.
            previous = glfw.getMethod("glfwSetDropCallback", long.class, callbackI)
                    .invoke(null, window, ours);
        } catch (Throwable t) {
            // Missing API or anything unexpected → skip drag-drop; never break the mod.
            Buildprint.LOGGER.warn(
                    "Buildprint: could not install the drag-and-drop handler — dropping a schematic "
                    + "on the window won't load it", t);
        }
    }

    /** Forward the event to the callback we displaced. */
    private static void chainPrevious(Class<?> callbackI, long window, int count, long names) {
        if (previous == null) return;
        try {
            // Called by reflection because the displaced callback is held as an opaque Object.
            callbackI.getMethod("invoke", long.class, int.class, long.class)
                    .invoke(previous, window, count, names);
        } catch (Throwable t) {
            Buildprint.LOGGER.warn("Buildprint: chained drop callback failed", t);
        }
    }

    /** A file was dropped — load it if it's a schematic Buildprint can read. */
    public static void handleDropped(String raw) {
        final Path path;
        try {
            // Strings the file system cannot represent throw here; such drops are ignored
            // silently.
            path = Path.of(raw);
        } catch (Exception e) {
            return;
        }
        // Files with no recognised format label are ignored without any chat message.
        if (SchematicLibrary.formatLabelFor(path.getFileName().toString()).isEmpty()) return;

        // Hop to the client thread before sending chat or touching the player/world.
        final Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // A drop outside a world is only logged; nothing is loaded.
            if (mc.player == null) {
                Buildprint.LOGGER.info(
                        "Buildprint: ignored dropped schematic {} (not in a world)", path);
                return;
            }
            mc.player.sendSystemMessage(Component.translatable(
                    "buildprint.drop.loading", path.getFileName().toString())
                    .withStyle(ChatFormatting.GRAY));
            SchematicLoader.loadIntoWorld(path, null);
        });
    }
}
