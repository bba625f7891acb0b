package com.brivezo.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Our {@link KeyMapping.Category keybind category} — registered at class-init (first
 * reference). Buildprint's keybinds point here so they are grouped under one heading.
 */
public final class KeyCategories {

    /** One "Buildprint" grouping in the keybind lists for every Buildprint-owned binding. */
    public static final KeyMapping.Category MAIN =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("buildprint", "main"));

    private KeyCategories() {}
}
