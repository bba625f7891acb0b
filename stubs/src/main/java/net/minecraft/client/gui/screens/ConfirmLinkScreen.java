// Stand-in for Minecraft's ConfirmLinkScreen: asks before a web link is opened (opening prints it;
// there is no browser here) or copied; every answer returns to the screen it was opened over.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Builds its own Open, Copy and Cancel buttons on a bare Screen, where Minecraft's
 * ConfirmLinkScreen is a ConfirmScreen whose answers go to a callback.
 */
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
    protected void init() {
        int x = width / 2 - 155;
        int y = height / 2;
        addRenderableWidget(Button.builder(Component.translatable("chat.link.open"), b -> {
            System.out.println("Opening link: " + uri);
            onClose();
        }).bounds(x, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("chat.copy"), b -> {
            minecraft.keyboardHandler.setClipboard(uri.toString());
            onClose();
        }).bounds(x + 105, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(x + 210, y, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        ctx.centeredText(font, title, width / 2, height / 2 - 40, 0xFFFFFFFF);
        ctx.centeredText(font, uri.toString(), width / 2, height / 2 - 24, 0xFFA0A0A0);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
