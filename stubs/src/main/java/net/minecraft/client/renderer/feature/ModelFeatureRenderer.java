// Stand-in for Minecraft's ModelFeatureRenderer: only the nested type Buildprint names.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {}

    /** The block-breaking overlay drawn over a model. */
    public static final class CrumblingOverlay {
    }
}
