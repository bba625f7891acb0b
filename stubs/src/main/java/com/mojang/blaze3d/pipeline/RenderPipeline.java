// Stand-in for Blaze3D's RenderPipeline: the fixed settings of a draw (shaders, vertex layout,
// topology, blending, depth, culling), built with a builder; only what Buildprint calls.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology primitiveTopology;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final PolygonMode polygonMode;
    private final boolean cull;
    private final List<BindGroupLayout> bindGroupLayouts;

    private RenderPipeline(Builder b) {
        location = b.location;
        vertexShader = b.vertexShader;
        fragmentShader = b.fragmentShader;
        vertexBindings = Map.copyOf(b.vertexBindings);
        primitiveTopology = b.primitiveTopology;
        colorTargetState = b.colorTargetState;
        depthStencilState = b.depthStencilState;
        polygonMode = b.polygonMode;
        cull = b.cull;
        bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
    }

    /**
     * Ignores the snippets in this stub, so every builder starts from the defaults below; the
     * game's builder takes each snippet's settings as its starting point.
     */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public VertexFormat getVertexFormatBinding(int slot) {
        return vertexBindings.get(slot);
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public boolean isCull() {
        return cull;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    /** Shared settings a builder can start from; the stand-in defines none. */
    public static final class Snippet {
    }

    /** Stand-in only: whether colour output is blended. */
    public record ColorTargetState(boolean blend) {
    }

    /** Stand-in only: how primitives are filled. */
    public enum PolygonMode {
        FILL
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final Map<Integer, VertexFormat> vertexBindings = new HashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.QUADS;
        private ColorTargetState colorTargetState = new ColorTargetState(false);
        private DepthStencilState depthStencilState;
        private PolygonMode polygonMode = PolygonMode.FILL;
        private boolean cull = true;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();

        private Builder() {}

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            fragmentShader = shader;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexBindings.put(slot, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            primitiveTopology = topology;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            depthStencilState = state;
            return this;
        }

        public Builder withPolygonMode(PolygonMode mode) {
            polygonMode = mode;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("pipeline without a location");
            return new RenderPipeline(this);
        }
    }
}
