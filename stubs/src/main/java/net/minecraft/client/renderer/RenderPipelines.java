// Stand-in for Minecraft's RenderPipelines: the pipelines Buildprint names.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    /** Position, UV and colour. */
    private static final VertexFormat GUI = new VertexFormat("position_tex_color", 24);

    public static final RenderPipeline GUI_TEXTURED = gui("gui_textured");
    /**
     * Built like GUI_TEXTURED here, unlike Minecraft's crosshair pipeline, which blends by
     * inverting what lies beneath.
     */
    public static final RenderPipeline CROSSHAIR = gui("crosshair");

    private RenderPipelines() {}

    private static RenderPipeline gui(String name) {
        Identifier shader = Identifier.fromNamespaceAndPath("minecraft", "core/position_tex_color");
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withVertexBinding(0, GUI)
                .withCull(false)
                .build();
    }
}
