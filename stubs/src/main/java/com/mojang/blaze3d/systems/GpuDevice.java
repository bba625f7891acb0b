// Stand-in for Blaze3D's GpuDevice: makes buffers in memory and command encoders, and counts the
// draws made through it; no real GPU.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class GpuDevice {
    /** Draws since the last {@link #takeDraws}, by pipeline location. */
    private final Map<String, Draws> draws = new TreeMap<>();

    /**
     * Ignores usage in this stub, so a buffer allows every later use; the game's buffers keep
     * their usage flags, and its operations check them.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        ByteBuffer copy = ByteBuffer.allocate(data.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        copy.put(data.duplicate()).flip();
        return new GpuBuffer(label.get(), copy);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.LITTLE_ENDIAN));
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    /**
     * Stand-in only: one draw of quads, {@code indexCount} int indices from {@code firstIndex}; every
     * index must lie in the index buffer and, moved by {@code baseVertex}, name a vertex of the
     * vertex buffer in the pipeline's vertex format.
     */
    public synchronized void draw(RenderPipeline pipeline, GpuBuffer vertices, GpuBuffer indices, int baseVertex,
                                  int firstIndex, int indexCount) {
        ByteBuffer index = indices.data();
        int vertexCount = vertices.data().capacity() / pipeline.getVertexFormatBinding(0).getVertexSize();
        if (firstIndex < 0 || (long) (firstIndex + indexCount) * Integer.BYTES > index.capacity()) {
            throw new IllegalArgumentException("indices " + firstIndex + "+" + indexCount + " outside the index buffer");
        }
        for (int i = firstIndex; i < firstIndex + indexCount; i++) {
            int v = baseVertex + index.getInt(i * Integer.BYTES);
            if (v < 0 || v >= vertexCount) {
                throw new IllegalArgumentException("index " + v + " past the " + vertexCount + " vertices drawn");
            }
        }
        draws.merge(pipeline.getLocation().toString(), new Draws(1, indexCount / 6 * 4),
                (a, b) -> new Draws(a.calls() + b.calls(), a.vertices() + b.vertices()));
    }

    /** Stand-in only: the draws made since the last call, by pipeline location; starts counting anew. */
    public synchronized Map<String, Draws> takeDraws() {
        Map<String, Draws> out = new TreeMap<>(draws);
        draws.clear();
        return out;
    }

    /** Stand-in only: how many draw calls went through one pipeline, and the quad vertices they drew. */
    public record Draws(int calls, int vertices) {
    }
}
