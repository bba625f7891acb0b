// Stand-in for Minecraft's ClientRecipeBook: handed on to a new LocalPlayer; Buildprint reads nothing from it.
package net.minecraft.client;

public class ClientRecipeBook {
}
