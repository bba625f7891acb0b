// Stand-in for Minecraft's Mob: a living entity with a mind of its own (animals, monsters).
package net.minecraft.world.entity;

public class Mob extends LivingEntity {
    public Mob(String typeId) {
        super(typeId);
    }
}
