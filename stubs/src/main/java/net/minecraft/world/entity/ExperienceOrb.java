// Stand-in for Minecraft's ExperienceOrb: a dropped experience orb.
package net.minecraft.world.entity;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(String typeId) {
        super(typeId);
    }
}
