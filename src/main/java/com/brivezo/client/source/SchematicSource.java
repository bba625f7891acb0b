package com.brivezo.client.source;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Where a schematic might come from. {@link #isAvailable()} tells whether the source can be used;
 * {@link #open(Screen)} launches the user through this source's UI.
 */
public interface SchematicSource {
    Component label();
    /**
     * Sources are usable by default; override to return false for one that can't be opened.
     */
    default boolean isAvailable() { return true; }
    void open(Screen parent);
}
