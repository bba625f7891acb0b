// Stand-in for Minecraft's RenderTypes: the render types Buildprint draws with.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    /** Position, colour, texture UV, light and normal. */
    private static final VertexFormat BLOCK = new VertexFormat("block", 32);
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private static final RenderType DEBUG_FILLED_BOX =
            type("debug_filled_box", POSITION_COLOR, "position_color", true, Map.of());
    private static final RenderType TRANSLUCENT_MOVING_BLOCK =
            type("translucent_moving_block", BLOCK, "block", true, Map.of("Sampler0", new RenderType.TextureBinding(BLOCK_ATLAS)));
    private static final RenderType CUTOUT_MOVING_BLOCK =
            type("cutout_moving_block", BLOCK, "block", false, Map.of("Sampler0", new RenderType.TextureBinding(BLOCK_ATLAS)));
    private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> ENTITY_CUTOUT = new ConcurrentHashMap<>();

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
        // Entity render types here use the stub's "block" vertex format, where Minecraft's entity
        // render types use its entity vertex format.
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, t -> type("entity_translucent", BLOCK, "entity", true,
                Map.of("Sampler0", new RenderType.TextureBinding(t))));
    }

    /** Stand-in only: the opaque type the stand-in's entity and block entity renderers draw their models with. */
    public static RenderType entityCutout(Identifier texture) {
        return ENTITY_CUTOUT.computeIfAbsent(texture, t -> type("entity_cutout", BLOCK, "entity", false,
                Map.of("Sampler0", new RenderType.TextureBinding(t))));
    }

    /** Depth-tested; a translucent type blends and leaves depth unwritten. */
    private static RenderType type(String name, VertexFormat format, String shader, boolean translucent,
                                   Map<String, RenderType.TextureBinding> textures) {
        Identifier shaderId = Identifier.fromNamespaceAndPath("minecraft", "core/" + shader);
        RenderPipeline pipeline = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name))
                .withVertexShader(shaderId)
                .withFragmentShader(shaderId)
                .withVertexBinding(0, format)
                .withColorTargetState(new RenderPipeline.ColorTargetState(translucent))
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, !translucent))
                .build();
        return new RenderType(name, format, pipeline, textures);
    }
}
