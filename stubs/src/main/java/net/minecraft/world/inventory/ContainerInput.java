// Stand-in for Minecraft's ContainerInput: the kinds of click on a menu slot Buildprint uses.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, SWAP
}
