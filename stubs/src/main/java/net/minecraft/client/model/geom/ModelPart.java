// Stand-in for Minecraft's ModelPart: one part of a model; only passed on by Buildprint.
package net.minecraft.client.model.geom;

public final class ModelPart {
}
