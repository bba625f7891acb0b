// Stand-in for Minecraft's LivingEntity: an entity with a body and head turn, that swings its arm.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    /** Stand-in only: the hand of the last swing, null before any. */
    public InteractionHand swingingArm;

    public LivingEntity(String typeId) {
        super(typeId);
    }

    public void swing(InteractionHand hand) {
        // Only the hand is kept here; Minecraft also starts the swing.
        swingingArm = hand;
    }

    /** The stand-in's non-player living entities hold nothing. */
    public ItemStack getMainHandItem() {
        return ItemStack.EMPTY;
    }
}
