// Stand-in for Minecraft's ConfirmLinkScreen: only what Buildprint calls.
package net.minecraft.client.gui.screens;

import java.net.URI;

public class ConfirmLinkScreen extends Screen {
    public static void confirmLinkNow(Screen parent, URI uri) {
    }
}
