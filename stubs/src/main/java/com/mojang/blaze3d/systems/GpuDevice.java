// Stand-in for Blaze3D's GpuDevice: makes buffers in memory and command encoders; no real GPU.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;

public final class GpuDevice {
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
}
