// Stand-in for Minecraft's EntityRenderDispatcher: extracts an entity's render state and submits
// it. Every entity is drawn as one model textured after its type.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private static final Model<EntityRenderState> MODEL = new Model<>() {};

    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        // Every entity gets a state holding only a texture named after its type, and partialTick
        // is ignored, unlike Minecraft, which has the entity's own renderer extract its state.
        EntityRenderState state = new EntityRenderState();
        Identifier type = Identifier.parse(entity.typeId());
        state.texture = Identifier.fromNamespaceAndPath(type.getNamespace(), "textures/entity/" + type.getPath() + ".png");
        return state;
    }

    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack poseStack, SubmitNodeCollector collector) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        collector.submitModel(MODEL, state, poseStack, RenderTypes.entityCutout(state.texture), 0x00F000F0,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, null, 0, null);
        poseStack.popPose();
    }
}
