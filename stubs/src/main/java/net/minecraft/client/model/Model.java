// Stand-in for Minecraft's Model: an entity or block entity model for render states of type S;
// only passed on by Buildprint.
package net.minecraft.client.model;

public abstract class Model<S> {
}
