// Stand-in for Blaze3D's CompareOp: the depth test Buildprint names.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS
}
