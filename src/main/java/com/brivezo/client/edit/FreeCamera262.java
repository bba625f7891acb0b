package com.brivezo.client.edit;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;

/**
 * The editor's free camera: a {@link LocalPlayer} with a negative entity id,
 * built from the real player's connection, stats and recipe book, with an
 * empty input. It does not tick, flies through terrain, is invisible, and
 * reports the real player's view rotation.
 */
public class FreeCamera262 extends LocalPlayer {
    /** Negative ids keep clear of real entity ids. */
    private static final AtomicInteger FAKE_ENTITY_ID = new AtomicInteger(-100_000_000);

    public FreeCamera262(Minecraft mc) {
        // Reads mc.player, so a player must exist. FreecamController.begin checks this before
        // creating the camera.
        super(mc, mc.level, mc.player.connection,
                mc.player.getStats(), mc.player.getRecipeBook(), Input.EMPTY,
                false, mc.player.chatAbilities());
        // Each camera gets a fresh id counting down from -100,000,000. The atomic counter keeps
        // two creations from sharing an id.
        setId(FAKE_ENTITY_ID.getAndDecrement());
        noPhysics = true; // the camera flies through terrain
        setNoGravity(true);
        setInvisible(true);
    }

    /** Detached: nothing to update. */
    @Override
    public void tick() {}

    /** Treated as a spectator while it is the camera. */
    @Override
    public boolean isSpectator() {
        return true;
    }

    /** No submerged animation. */
    @Override
    public boolean isSwimming() {
        return false;
    }

    /**
     * The real player, whose view rotation the camera reports; with no other
     * player present the camera's own rotation applies.
     */
    private static LocalPlayer realPlayer() {
        return Minecraft.getInstance().player;
    }

    @Override
    public float getViewXRot(float partialTicks) {
        LocalPlayer p = realPlayer();
        // The p != this check keeps the camera from asking itself, which would recurse without
        // end.
        return p != null && p != this ? p.getViewXRot(partialTicks) : super.getViewXRot(partialTicks);
    }

    @Override
    public float getViewYRot(float partialTicks) {
        LocalPlayer p = realPlayer();
        return p != null && p != this ? p.getViewYRot(partialTicks) : super.getViewYRot(partialTicks);
    }
}
