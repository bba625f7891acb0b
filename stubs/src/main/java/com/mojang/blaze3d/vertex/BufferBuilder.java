// Stand-in for Blaze3D's BufferBuilder: writes each vertex's position and colour into a
// ByteBufferBuilder in the given format and counts them.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int start;
    private int vertexCount;
    private int vertex = -1;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.topology = topology;
        this.format = format;
        this.start = bytes.buffer().position();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertex = bytes.reserve(format.getVertexSize());
        bytes.buffer().putFloat(vertex, x).putFloat(vertex + 4, y).putFloat(vertex + 8, z);
        vertexCount++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        if (vertex < 0) throw new IllegalStateException("no vertex started");
        // Colour always lands at byte 12, whatever the format, while Minecraft writes each element
        // at the offset its vertex format gives.
        bytes.buffer().putInt(vertex + 12, argb);
        return this;
    }

    /** The built mesh, or null when no vertex was added. */
    public MeshData build() {
        if (vertexCount == 0) return null;
        int indexCount = topology == PrimitiveTopology.QUADS ? vertexCount / 4 * 6 : vertexCount;
        return new MeshData(bytes.copyFrom(start), new MeshData.DrawState(format, vertexCount, indexCount));
    }
}
