package com.brivezo.client.render;

/**
 * A render pipeline that draws schematics.
 */
public interface SchematicRenderBackend {
    /** Sets up this backend. */
    void init();
}
