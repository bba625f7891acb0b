// Stand-in for Blaze3D's CompareOp: the depth tests of Buildprint's pipelines and of the game's own.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS,
    /** The game's usual depth test: nearer or equal fragments pass. */
    LESS_THAN_OR_EQUAL
}
