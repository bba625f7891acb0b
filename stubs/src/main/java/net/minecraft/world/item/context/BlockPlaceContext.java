// Stand-in for Minecraft's BlockPlaceContext: a use of a block item on a block face, and the cell it
// would fill (the clicked cell when it can be replaced, else the one in front of the clicked face).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext {
    private final Player player;
    private final BlockHitResult hit;
    private final BlockPos clickedPos;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.player = player;
        this.hit = hit;
        Level level = player.level();
        // Replaceability is asked without the context here; Minecraft passes the place context to
        // canBeReplaced, so items such as slabs can merge into the clicked block.
        boolean replaceClicked = level != null && level.getBlockState(hit.getBlockPos()).canBeReplaced();
        clickedPos = replaceClicked ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }

    /** True when the cell to fill can be replaced in the player's level. */
    public boolean canPlace() {
        Level level = player.level();
        return level != null && level.getBlockState(clickedPos).canBeReplaced();
    }

    public Direction getClickedFace() {
        return hit.getDirection();
    }

    public Vec3 getClickLocation() {
        return hit.getLocation();
    }

    /** The player's yaw. */
    public float getRotation() {
        return player.getYRot();
    }

    /** Stand-in only: the player's pitch (90 looks straight down). */
    public float getPitch() {
        return player.getXRot();
    }

    /** The horizontal direction the player looks in (yaw 0 looks south, 90 west). */
    public Direction getHorizontalDirection() {
        return switch (Math.floorMod(Math.round(player.getYRot() / 90F), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }
}
