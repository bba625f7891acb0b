// Stand-in for Blaze3D's RenderSystem: the render thread's shared state (projection, model-view
// stack, fog) and the device; only what Buildprint calls. No real GPU.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final AutoStorageIndexBuffer QUAD_INDICES = new AutoStorageIndexBuffer();
    private static final Deque<SavedProjection> SAVED_PROJECTIONS = new ArrayDeque<>();
    private static GpuBufferSlice projection;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static GpuBufferSlice shaderFog;

    private RenderSystem() {}

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projection;
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }

    public static void setProjectionMatrix(GpuBufferSlice matrix, ProjectionType type) {
        projection = matrix;
        projectionType = type;
    }

    public static void backupProjectionMatrix() {
        SAVED_PROJECTIONS.push(new SavedProjection(projection, projectionType));
    }

    public static void restoreProjectionMatrix() {
        SavedProjection saved = SAVED_PROJECTIONS.pop();
        projection = saved.matrix();
        projectionType = saved.type();
    }

    public static GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    /**
     * Ignores the topology and always returns the one quad index buffer; Minecraft keeps separate
     * sequential index buffers for quads, lines and other primitives.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return QUAD_INDICES;
    }

    private record SavedProjection(GpuBufferSlice matrix, ProjectionType type) {}

    /** Index buffer for quads drawn as two triangles each (0 1 2, 2 3 0), grown on demand. */
    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer;
        private int size;

        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || indexCount > size) {
                int quads = (indexCount + 5) / 6;
                ByteBuffer data = ByteBuffer.allocate(quads * 6 * Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
                for (int q = 0; q < quads; q++) {
                    int v = q * 4;
                    data.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
                }
                if (buffer != null) buffer.close();
                buffer = new GpuBuffer("sequential quad indices", data.flip());
                size = quads * 6;
            }
            return buffer;
        }

        /**
         * Always INT here, whereas Minecraft's index buffer starts with SHORT indices and switches
         * to INT only once the index count needs it.
         */
        public VertexFormat.IndexType type() {
            return VertexFormat.IndexType.INT;
        }
    }
}
