// Stand-in for Minecraft's SubmitNode: one custom submitted draw.
package net.minecraft.client.renderer.feature.submit;

public interface SubmitNode {
}
