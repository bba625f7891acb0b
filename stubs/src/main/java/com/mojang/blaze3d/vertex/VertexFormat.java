// Stand-in for Blaze3D's VertexFormat: a vertex layout, known here by its name and byte size. The
// stand-in's buffers write the position (3 floats) then the ARGB colour (1 int) of each vertex and
// leave the rest of the vertex zero.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(String name, int vertexSize) {
        if (vertexSize < 16) throw new IllegalArgumentException("vertex of " + vertexSize + " bytes");
        this.name = name;
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + ", " + vertexSize + " bytes]";
    }

    /**
     * Only INT here; Minecraft's IndexType also has SHORT.
     */
    public enum IndexType {
        INT
    }
}
