// Stand-in for Minecraft's ItemStackRenderState: only the nested type Buildprint names.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    /** The enchantment glint drawn on an item. */
    public enum FoilType {
    }
}
