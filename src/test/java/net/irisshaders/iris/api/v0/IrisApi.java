// Test stand-in for Iris's API, which Buildprint asks by reflection whether a shader pack is in use;
// src/test/resources/fabric.mod.json makes Iris a loaded mod in the tests.
package net.irisshaders.iris.api.v0;

/**
 * Returns one shared instance whose isShaderPackInUse reports the static volatile flag, so once a
 * test sets shaderPackInUse, every later call from any thread sees that value.
 */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    /** Off unless a test turns a shader pack on. */
    public static volatile boolean shaderPackInUse;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }
}
