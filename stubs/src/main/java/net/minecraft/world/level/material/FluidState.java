// Stand-in for Minecraft's FluidState: only whether a cell holds fluid, and a full source of it.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false, true);

    private final boolean full;
    private final boolean empty;

    public FluidState(boolean full) {
        this(full, false);
    }

    private FluidState(boolean full, boolean empty) {
        this.full = full;
        this.empty = empty;
    }

    public boolean isFull() {
        return full;
    }

    public boolean isEmpty() {
        return empty;
    }
}
