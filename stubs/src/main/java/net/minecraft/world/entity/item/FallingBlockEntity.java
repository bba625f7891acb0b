// Stand-in for Minecraft's FallingBlockEntity: a block falling as an entity.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;

public class FallingBlockEntity extends Entity {
    public FallingBlockEntity(String typeId) {
        super(typeId);
    }
}
