// Stand-in for Minecraft's EntityRenderState: what is drawn for an entity in a frame; only the
// nested types Buildprint names.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    /** One piece of an entity's shadow. */
    public record ShadowPiece() {
    }

    /** A leash drawn from the entity. */
    public static class LeashState {
    }
}
