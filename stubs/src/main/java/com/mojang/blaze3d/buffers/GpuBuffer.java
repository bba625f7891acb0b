// Stand-in for Blaze3D's GpuBuffer: a buffer of bytes held in memory, since there is no real GPU.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, ByteBuffer data) {
        this.label = label;
        this.data = data;
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > data.capacity()) {
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside " + label
                    + " of " + data.capacity() + " bytes");
        }
        return new GpuBufferSlice(this, offset, length);
    }

    /** Stand-in only: the buffer's bytes. */
    public ByteBuffer data() {
        if (closed) throw new IllegalStateException(label + " is closed");
        return data;
    }

    @Override
    public void close() {
        closed = true;
    }
}
