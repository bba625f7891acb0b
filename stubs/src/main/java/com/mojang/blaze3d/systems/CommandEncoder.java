// Stand-in for Blaze3D's CommandEncoder: buffer copies done at once in memory.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

public final class CommandEncoder {
    public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice target) {
        if (source.length() > target.length()) {
            throw new IllegalArgumentException("copy of " + source.length() + " bytes into " + target.length());
        }
        ByteBuffer from = source.buffer().data().duplicate();
        from.limit(Math.toIntExact(source.offset() + source.length())).position(Math.toIntExact(source.offset()));
        target.buffer().data().put(Math.toIntExact(target.offset()), from, from.position(), from.remaining());
    }
}
