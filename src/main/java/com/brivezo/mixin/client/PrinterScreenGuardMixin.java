package com.brivezo.mixin.client;

import com.brivezo.client.assist.Printer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the printer is enabled, no container screen may open: we swallow the
 * open-screen packet and immediately tell the server to close the container
 * again.
 */
@Mixin(ClientPacketListener.class)
public class PrinterScreenGuardMixin {

    @Inject(method = "handleOpenScreen", at = @At("HEAD"), cancellable = true)
    private void buildprint$noContainerWhilePrinting(ClientboundOpenScreenPacket packet, CallbackInfo ci) {
        if (!Printer.enabled()) return;
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) {
            // The close packet reuses the server's container id, so the server drops the menu it
            // opened even though the client never shows it.
            conn.send(new ServerboundContainerClosePacket(packet.getContainerId()));
        }
        // Cancelling at HEAD skips the vanilla handler, so no menu or screen is created
        // client-side.
        ci.cancel();
    }
}
