// Stand-in for Minecraft's PrimedTnt: lit TNT.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;

public class PrimedTnt extends Entity {
    public PrimedTnt(String typeId) {
        super(typeId);
    }
}
