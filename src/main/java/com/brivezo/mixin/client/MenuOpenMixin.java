package com.brivezo.mixin.client;

import com.brivezo.client.assist.CrafterSupport;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets CrafterSupport handle a menu-open packet before the screen opens; the packet is
 * cancelled when it does.
 */
@Mixin(ClientPacketListener.class)
public class MenuOpenMixin {

    /**
     * HEAD, so a packet claimed by CrafterSupport never opens its screen. When handleMenuOpen
     * returns false, vanilla handles the packet unchanged.
     */
    @Inject(method = "handleOpenScreen", at = @At("HEAD"), cancellable = true)
    private void buildprint$crafterSlotLock(ClientboundOpenScreenPacket packet, CallbackInfo ci) {
        if (CrafterSupport.handleMenuOpen(packet)) {
            ci.cancel();
        }
    }
}
