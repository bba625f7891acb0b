// Stand-in for Minecraft's EntityProcessor: a step applied to each entity loaded from NBT.
package net.minecraft.world.entity;

public interface EntityProcessor {
    EntityProcessor NOP = entity -> entity;

    Entity process(Entity entity);
}
