// Stand-in for Minecraft's ItemInHandRenderer: the mixin target that draws the first-person hands
// and held items (the stand-in draws nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.player.LocalPlayer;

public class ItemInHandRenderer {
    public void submitHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                     LocalPlayer player, int combinedLight) {
        Mixins.fire(this, "submitHandsWithItems", "HEAD", partialTick, poseStack, submitNodeCollector, player,
                combinedLight);
    }
}
