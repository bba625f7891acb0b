// Stand-in for Minecraft's LevelExtractor: the mixin target that extracts the visible entities'
// render states into the level's render state each frame (the stand-in's level extracts none).
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

public class LevelExtractor {
    public void extractVisibleEntities(Camera camera, Frustum frustum, DeltaTracker deltaTracker, LevelRenderState state) {
    }

    protected EntityRenderState extractEntity(Entity entity, float partialTick) {
        return new EntityRenderState();
    }
}
