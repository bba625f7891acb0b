// Stand-in for Fabric API's LevelRenderContext: what a level render hook is handed.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
    LevelRenderer levelRenderer();

    LevelRenderState levelState();

    SubmitNodeCollector submitNodeCollector();

    PoseStack poseStack();
}
