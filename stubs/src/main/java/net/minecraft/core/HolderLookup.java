// Stand-in for Minecraft's HolderLookup: only what Buildprint calls.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
