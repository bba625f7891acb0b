// Stand-in for Fabric API's SubmitRenderPhase: a phase custom submit nodes of type T are drawn in;
// only passed on by Buildprint.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

public final class SubmitRenderPhase<T extends SubmitNode> {
}
