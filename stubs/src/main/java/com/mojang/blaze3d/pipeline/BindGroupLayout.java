// Stand-in for Blaze3D's BindGroupLayout: a layout a pipeline binds; the stand-in's pipelines
// carry only what is copied from one to another.
package com.mojang.blaze3d.pipeline;

public final class BindGroupLayout {
}
