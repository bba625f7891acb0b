// Stand-in for Minecraft's RegistryAccess: the game's registries, handed to codecs.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {};
}
