// Stand-in for Minecraft's CommonComponents: the shared GUI texts Buildprint uses.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

    private CommonComponents() {}
}
