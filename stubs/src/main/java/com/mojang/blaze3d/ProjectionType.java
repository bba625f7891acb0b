// Stand-in for Blaze3D's ProjectionType: the kind of the current projection matrix.
package com.mojang.blaze3d;

public enum ProjectionType {
    /** Stand-in only: the level's projection, the one the stand-in starts with. */
    PERSPECTIVE
}
