/*
 * Exposes GuiGraphicsExtractor's guiRenderState field to other code through a getter that Mixin
 * generates for this interface.
 */
package com.brivezo.mixin.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccessor {
    @Accessor("guiRenderState")
    GuiRenderState buildprint$guiRenderState();
}
