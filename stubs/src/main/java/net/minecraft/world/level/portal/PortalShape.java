// Stand-in for Minecraft's PortalShape: an obsidian frame (interior 2..21 wide, 3..21 tall) around
// an empty interior, along one horizontal axis.
package net.minecraft.world.level.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

public class PortalShape {
    private static final int MAX = 21;

    private final BlockPos bottomLeft;
    private final Direction.Axis axis;
    private final int width, height;

    private PortalShape(BlockPos bottomLeft, Direction.Axis axis, int width, int height) {
        this.bottomLeft = bottomLeft;
        this.axis = axis;
        this.width = width;
        this.height = height;
    }

    /** The frame whose empty interior holds {@code pos}, if there is a complete one. */
    public static Optional<PortalShape> findEmptyPortalShape(BlockGetter level, BlockPos pos, Direction.Axis axis) {
        // Only the given axis is tried; Minecraft tries the other horizontal axis when no frame is
        // found along this one.
        int sx = axis == Direction.Axis.X ? 1 : 0, sz = axis == Direction.Axis.Z ? 1 : 0;
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (!empty(level.getBlockState(pos))) return Optional.empty();
        int down = 0;
        while (down < MAX && empty(level.getBlockState(new BlockPos(x, y - down - 1, z)))) down++;
        int left = 0;
        while (left < MAX && empty(level.getBlockState(new BlockPos(x - sx * (left + 1), y, z - sz * (left + 1))))) left++;
        int bx = x - sx * left, by = y - down, bz = z - sz * left;
        int width = 0;
        while (width <= MAX && empty(level.getBlockState(new BlockPos(bx + sx * width, by, bz + sz * width)))) width++;
        int height = 0;
        while (height <= MAX && empty(level.getBlockState(new BlockPos(bx, by + height, bz)))) height++;
        if (width < 2 || width > MAX || height < 3 || height > MAX) return Optional.empty();
        for (int w = -1; w <= width; w++) {
            for (int h = -1; h <= height; h++) {
                boolean edge = w == -1 || w == width || h == -1 || h == height;
                boolean corner = (w == -1 || w == width) && (h == -1 || h == height);
                if (corner) continue;
                BlockState s = level.getBlockState(new BlockPos(bx + sx * w, by + h, bz + sz * w));
                if (edge ? !s.is(Blocks.OBSIDIAN) : !empty(s)) return Optional.empty();
            }
        }
        return Optional.of(new PortalShape(new BlockPos(bx, by, bz), axis, width, height));
    }

    /** Stand-in only: the cells inside the frame, where the portal's blocks go. */
    public List<BlockPos> interior() {
        List<BlockPos> cells = new ArrayList<>();
        int sx = axis == Direction.Axis.X ? 1 : 0, sz = axis == Direction.Axis.Z ? 1 : 0;
        for (int w = 0; w < width; w++) {
            for (int h = 0; h < height; h++) cells.add(new BlockPos(bottomLeft.getX() + sx * w, bottomLeft.getY() + h, bottomLeft.getZ() + sz * w));
        }
        return cells;
    }

    private static boolean empty(BlockState s) {
        // Portal blocks count as empty, so a frame already holding a portal is returned;
        // Minecraft's findEmptyPortalShape rejects any shape with portal blocks inside.
        return s.isAir() || s.getBlock() instanceof FireBlock || s.getBlock() instanceof NetherPortalBlock;
    }
}
