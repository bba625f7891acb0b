// Stand-in for Minecraft's SpriteCoordinateExpander: full vertices whose UVs are meant for one
// sprite of an atlas. The stand-in's buffers keep only position and colour, so those go on.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SpriteCoordinateExpander {
    private final VertexConsumer delegate;
    private final TextureAtlasSprite sprite;

    public SpriteCoordinateExpander(VertexConsumer delegate, TextureAtlasSprite sprite) {
        this.delegate = delegate;
        this.sprite = sprite;
    }

    /**
     * Only position and colour reach the delegate here; the UV, overlay, light and normal
     * arguments are dropped, unlike Minecraft, whose expander maps UVs into the sprite's region of
     * the atlas.
     */
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlayCoords,
                          int lightCoords, float normalX, float normalY, float normalZ) {
        delegate.addVertex(x, y, z).setColor(color);
    }
}
