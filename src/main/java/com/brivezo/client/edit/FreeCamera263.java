package com.brivezo.client.edit;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ItemActivation;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;

/**
 * The editor's free camera, for the {@code LocalPlayer} constructor that also
 * takes an {@link ItemActivation} after the chat abilities. See
 * {@link FreeCamera262} for the behaviour; the two must stay in step.
 */
public class FreeCamera263 extends LocalPlayer {
    /** Negative ids keep clear of real entity ids. */
    private static final AtomicInteger FAKE_ENTITY_ID = new AtomicInteger(-100_000_000);

    public FreeCamera263(Minecraft mc) {
        super(mc, mc.level, mc.player.connection,
                mc.player.getStats(), mc.player.getRecipeBook(), Input.EMPTY,
                false, mc.player.chatAbilities(), new ItemActivation());
        // This counter is separate from FreeCamera262's, and starts at the same value.
        setId(FAKE_ENTITY_ID.getAndDecrement());
        noPhysics = true; // the camera flies through terrain
        setNoGravity(true);
        setInvisible(true);
    }

    /**
     * Empty on purpose: FreecamController moves the camera with setPos each tick.
     */
    @Override
    public void tick() {}

    @Override
    public boolean isSpectator() {
        return true;
    }

    @Override
    public boolean isSwimming() {
        return false;
    }

    private static LocalPlayer realPlayer() {
        return Minecraft.getInstance().player;
    }

    @Override
    public float getViewXRot(float partialTicks) {
        LocalPlayer p = realPlayer();
        // The same guard against self-recursion as in FreeCamera262.
        return p != null && p != this ? p.getViewXRot(partialTicks) : super.getViewXRot(partialTicks);
    }

    @Override
    public float getViewYRot(float partialTicks) {
        LocalPlayer p = realPlayer();
        return p != null && p != this ? p.getViewYRot(partialTicks) : super.getViewYRot(partialTicks);
    }
}
