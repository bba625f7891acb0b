package com.brivezo.client.assist;

import com.brivezo.Buildprint;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

final class LookPackets {
    private LookPackets() {}

    /** Re-send our current look to the server. */
    static void sendCurrentLook(LocalPlayer player) {
        if (player == null) return;
        sendRot(player, player.getYRot(), player.getXRot());
    }

    /**
     * Send a rotation-only move packet. Non-finite angles are refused and logged
     * with a stack trace instead of being sent.
     */
    static void sendRot(LocalPlayer player, float yaw, float pitch) {
        // There is no connection before joining a server; nothing is sent then.
        if (player == null || player.connection == null) return;
        if (!validAngles(yaw, pitch, "rot")) return;
        // The ground and collision flags are taken from the player as they are now.
        player.connection.send(new ServerboundMovePlayerPacket.Rot(
                yaw, pitch, player.onGround(), player.horizontalCollision));
    }

    /** True when both angles are finite; otherwise logs a warning and returns false. */
    private static boolean validAngles(float yaw, float pitch, String what) {
        // NaN or an infinite angle fails here.
        if (Float.isFinite(yaw) && Float.isFinite(pitch)) return true;
        Buildprint.LOGGER.warn(
                "Buildprint: refusing to send a {} packet with a bad look (yaw={}, pitch={}) — this would have disconnected you",
                what, yaw, pitch, new Throwable("look packet origin"));
        return false;
    }
}
