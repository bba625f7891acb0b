// Stand-in for Minecraft's RenderTypes: the render types Buildprint draws with.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    /** Position, colour, texture UV, light and normal. */
    private static final VertexFormat BLOCK = new VertexFormat("block", 32);
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private static final RenderType DEBUG_FILLED_BOX =
            type("debug_filled_box", POSITION_COLOR, "position_color", Map.of());
    private static final RenderType TRANSLUCENT_MOVING_BLOCK =
            type("translucent_moving_block", BLOCK, "block", Map.of("Sampler0", new RenderType.TextureBinding(BLOCK_ATLAS)));
    private static final RenderType CUTOUT_MOVING_BLOCK =
            type("cutout_moving_block", BLOCK, "block", Map.of("Sampler0", new RenderType.TextureBinding(BLOCK_ATLAS)));
    private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT = new ConcurrentHashMap<>();

    private RenderTypes() {}

    public static RenderType debugFilledBox() {
        return DEBUG_FILLED_BOX;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }

    public static RenderType cutoutMovingBlock() {
        return CUTOUT_MOVING_BLOCK;
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, t -> type("entity_translucent", BLOCK, "entity",
                Map.of("Sampler0", new RenderType.TextureBinding(t))));
    }

    private static RenderType type(String name, VertexFormat format, String shader, Map<String, RenderType.TextureBinding> textures) {
        Identifier shaderId = Identifier.fromNamespaceAndPath("minecraft", "core/" + shader);
        RenderPipeline pipeline = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name))
                .withVertexShader(shaderId)
                .withFragmentShader(shaderId)
                .withVertexBinding(0, format)
                .build();
        return new RenderType(name, format, pipeline, textures);
    }
}
