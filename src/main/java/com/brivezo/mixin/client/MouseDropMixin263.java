/*
 * Hands each path dropped on the window to FileDropHandler, in list order, at the start of
 * MouseHandler.onDrop. The hook never cancels, so vanilla drop handling still runs afterwards.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.FileDropHandler;

import java.util.List;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes each file dropped onto the window to {@link FileDropHandler}.
 */
@Mixin(MouseHandler.class)
public class MouseDropMixin263 {
    @Inject(method = "onDrop", at = @At("HEAD"))
    private void buildprint$loadDroppedSchematic(long window, List<String> paths, CallbackInfo ci) {
        for (String path : paths) {
            FileDropHandler.handleDropped(path);
        }
    }
}
