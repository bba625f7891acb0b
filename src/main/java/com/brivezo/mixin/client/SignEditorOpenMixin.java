/*
 * Handles the server's open-sign-editor packet on the client: the position read from the packet
 * through SignCompat goes to SignSupport, and the vanilla handler is skipped whenever SignSupport
 * reports that it dealt with the sign.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.assist.SignSupport;
import com.brivezo.compat.SignCompat;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets SignSupport write the staged schematic text when the editor opens for a sign the assist
 * placed; the editor is cancelled when it does.
 */
@Mixin(ClientPacketListener.class)
public class SignEditorOpenMixin {

    /**
     * HEAD, so a sign written by SignSupport never opens its editor. When handleEditorOpen returns
     * false, vanilla opens the editor unchanged.
     */
    @Inject(method = "handleOpenSignEditor", at = @At("HEAD"), cancellable = true)
    private void buildprint$writeStagedSign(ClientboundOpenSignEditorPacket packet, CallbackInfo ci) {
        // Only a true result cancels, and the packet is not touched, so on false the rest of the
        // vanilla method sees it exactly as it arrived.
        if (SignSupport.handleEditorOpen(SignCompat.editorPos(packet))) {
            ci.cancel();
        }
    }
}
