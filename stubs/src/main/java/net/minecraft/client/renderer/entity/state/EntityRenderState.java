// Stand-in for Minecraft's EntityRenderState: what is drawn for an entity in a frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;

public class EntityRenderState {
    /** Stand-in only: the texture the entity's model is drawn with. */
    public Identifier texture;

    /** One piece of an entity's shadow. */
    public record ShadowPiece() {
    }

    /** A leash drawn from the entity. */
    public static class LeashState {
    }
}
