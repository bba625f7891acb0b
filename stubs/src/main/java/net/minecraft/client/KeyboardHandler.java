// Stand-in for Minecraft's KeyboardHandler: the system clipboard, through the game window (GLFW).
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    public void setClipboard(String text) {
        GLFW.glfwSetClipboardString(Minecraft.getInstance().getWindow().handle(), text);
    }

    public String getClipboard() {
        String text = GLFW.glfwGetClipboardString(Minecraft.getInstance().getWindow().handle());
        return text == null ? "" : text;
    }
}
