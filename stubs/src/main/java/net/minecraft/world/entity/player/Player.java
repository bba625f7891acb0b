// Stand-in for Minecraft's Player: a named entity.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    private final String name;

    public Player(String name) {
        super("minecraft:player");
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }
}
