// Stand-in for Minecraft's ConfirmLinkScreen: asks before a web link is opened; closing it returns
// to the screen it was opened over.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen parent;
    private final URI uri;

    private ConfirmLinkScreen(Screen parent, URI uri) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.parent = parent;
        this.uri = uri;
    }

    public static void confirmLinkNow(Screen parent, URI uri) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(parent, uri));
    }

    public URI uri() {
        return uri;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
