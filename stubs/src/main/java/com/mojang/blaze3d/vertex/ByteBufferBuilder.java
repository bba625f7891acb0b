// Stand-in for Blaze3D's ByteBufferBuilder: a growable block of bytes that buffer builders write to.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        // Heap memory here; Minecraft's builder allocates native off-heap memory and frees it on
        // close.
        buffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Reserves {@code size} zeroed bytes at the end and returns where they start. */
    int reserve(int size) {
        int at = buffer.position();
        if (buffer.remaining() < size) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, at + size))
                    .order(ByteOrder.LITTLE_ENDIAN);
            grown.put(buffer.flip());
            buffer = grown;
        }
        buffer.position(at + size);
        return at;
    }

    ByteBuffer buffer() {
        if (buffer == null) throw new IllegalStateException("closed");
        return buffer;
    }

    /** A copy of the bytes from {@code start} to the end, ready to read. */
    ByteBuffer copyFrom(int start) {
        ByteBuffer view = buffer().duplicate().flip().position(start);
        ByteBuffer copy = ByteBuffer.allocate(view.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        return copy.put(view).flip();
    }

    @Override
    public void close() {
        buffer = null;
    }
}
