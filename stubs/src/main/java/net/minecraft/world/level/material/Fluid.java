// Stand-in for Minecraft's Fluid: a fluid type, named by its id.
package net.minecraft.world.level.material;

public class Fluid {
    private final String id;

    /** Stand-in only: a fluid with this id. */
    public Fluid(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
