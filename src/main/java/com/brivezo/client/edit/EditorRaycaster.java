package com.brivezo.client.edit;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Bridge until the editor issue lands its EditorRaycaster: only the signatures the editor compiles
 * against, so that the input mixins shared with build assist can come into the build.
 */
public final class EditorRaycaster {
    private EditorRaycaster() {}

    public record Ray(Vec3 origin, Vec3 dir) {}

    public static Ray crosshair(Minecraft mc) {
        throw new UnsupportedOperationException("editor raycasts come with the editor issue");
    }

    public static double rayAabb(Ray ray, AABB box) {
        throw new UnsupportedOperationException("editor raycasts come with the editor issue");
    }

    public static Vec3 rayPlane(Ray ray, Vec3 point, Vec3 normal) {
        throw new UnsupportedOperationException("editor raycasts come with the editor issue");
    }

    public static double closestOnAxis(Ray ray, Vec3 anchor, Vec3 axis) {
        throw new UnsupportedOperationException("editor raycasts come with the editor issue");
    }

    public static BlockPos pickBlock(Minecraft mc, Ray ray, double reach) {
        throw new UnsupportedOperationException("editor raycasts come with the editor issue");
    }
}
