// Stand-in for Minecraft's FluidState: the fluid in a cell and whether it is a full source of it.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, false);

    private final Fluid type;
    private final boolean full;

    public FluidState(Fluid type, boolean full) {
        this.type = type;
        this.full = full;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isFull() {
        return full;
    }

    public boolean isSource() {
        // Same as isFull here; in Minecraft, falling flow is full but not a source.
        return full;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
