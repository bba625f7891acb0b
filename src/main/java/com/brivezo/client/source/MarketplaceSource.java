/*
 * Supplies a translated label for a schematic source whose open call does nothing and which
 * reports itself unusable.
 */
package com.brivezo.client.source;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Placeholder source. Always unavailable.
 */
public class MarketplaceSource implements SchematicSource {

    @Override
    public Component label() {
        return Component.translatable("buildprint.source.marketplace");
    }

    @Override
    public boolean isAvailable() {
        // Overrides the interface default of true, the only shown source to do so.
        return false;
    }

    @Override
    public void open(Screen parent) {
        // No-op — source is unavailable.
    }
}
