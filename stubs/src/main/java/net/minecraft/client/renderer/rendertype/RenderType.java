// Stand-in for Minecraft's RenderType: a named way to draw (vertex format, pipeline and the
// textures it binds); only what Buildprint calls.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public class RenderType {
    private final String name;
    private final VertexFormat format;
    /** Read by field name: Buildprint's ghost collector finds the bound texture through it. */
    private final State state;

    public RenderType(String name, VertexFormat format, RenderPipeline pipeline, Map<String, TextureBinding> textures) {
        this.name = name;
        this.format = format;
        this.state = new State(pipeline, Map.copyOf(textures));
    }

    /** Stand-in only: the type's name. */
    public String name() {
        return name;
    }

    public VertexFormat format() {
        return format;
    }

    public RenderPipeline pipeline() {
        return state.pipeline;
    }

    public PreparedRenderType prepare() {
        return new PreparedRenderType(state.pipeline, null, null, null, state.textures);
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }

    static final class State {
        final RenderPipeline pipeline;
        final Map<String, TextureBinding> textures;

        State(RenderPipeline pipeline, Map<String, TextureBinding> textures) {
            this.pipeline = pipeline;
            this.textures = textures;
        }
    }

    /** A texture bound under a sampler name. */
    public record TextureBinding(Identifier location) {
    }
}
