// Stand-in for Blaze3D's PrimitiveTopology: how vertices form primitives; only what Buildprint calls.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    QUADS
}
