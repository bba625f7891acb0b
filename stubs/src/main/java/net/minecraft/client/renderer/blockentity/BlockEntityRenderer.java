// Stand-in for Minecraft's BlockEntityRenderer: the renderer of one block entity type. The
// stand-in registers none.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Declares nothing here, unlike Minecraft's interface, which has the methods that create render
 * states and submit them.
 */
public interface BlockEntityRenderer<T extends BlockEntity> {
}
