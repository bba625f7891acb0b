// Stand-in for Blaze3D's MeshData: the vertices a BufferBuilder built, with their counts.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public final class MeshData implements AutoCloseable {
    private final ByteBuffer vertices;
    private final DrawState drawState;

    MeshData(ByteBuffer vertices, DrawState drawState) {
        this.vertices = vertices;
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertices;
    }

    /**
     * Empty here; Minecraft's MeshData frees its native buffers on close.
     */
    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount) {
    }
}
