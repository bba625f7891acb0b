// Stand-in for Minecraft's Projectile: a thrown or shot entity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public class Projectile extends Entity {
    public Projectile(String typeId) {
        super(typeId);
    }
}
