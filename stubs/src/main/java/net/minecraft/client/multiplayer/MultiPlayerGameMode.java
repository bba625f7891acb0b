// Stand-in for Minecraft's MultiPlayerGameMode: the player's actions on the world (use, break,
// inventory clicks). The stand-in does not act yet: every action reports that nothing happened.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** True when the block was hit this tick (breaking it or making progress). */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        return false;
    }

    public boolean isDestroying() {
        return false;
    }

    public void stopDestroyBlock() {
    }

    /** Tells the server of a creative-mode stack put in menu slot {@code slot}. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
    }
}
