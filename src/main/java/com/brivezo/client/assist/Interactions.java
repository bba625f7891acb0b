package com.brivezo.client.assist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DragonEggBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RedStoneOreBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

final class Interactions {
    private Interactions() {}

    /**
     * True when right-clicking this block at the given state may be consumed by
     * the block: it offers a menu there, or its class may react to use at all
     * (see {@link #mayConsumeUse}).
     */
    static boolean consumesUse(Level level, BlockPos pos, BlockState state) {
        // The menu check depends on this state and position, not just on the block class.
        if (state.getMenuProvider(level, pos) != null) return true;
        return mayConsumeUse(state.getBlock());
    }

    /** Cached answer of {@link #overridesUse} per block class. */
    private static final Map<Class<?>, Boolean> INTERACTIVE = new ConcurrentHashMap<>();

    /**
     * True when right-clicking this block may do something, at any state.
     *
     * <p>Known interactive blocks answer directly; any other block is checked
     * once per class for an override of {@code useItemOn} or
     * {@code useWithoutItem}.</p>
     */
    static boolean mayConsumeUse(Block b) {
        // The instanceof list is checked first, so common blocks never reach reflection.
        return isKnownInteractive(b) || INTERACTIVE.computeIfAbsent(b.getClass(), Interactions::overridesUse);
    }

    private static boolean overridesUse(Class<?> cls) {
        // getDeclaredMethod needs the exact parameter types. If a block's method signature
        // differs, it does not match and counts as no override.
        return overrides(cls, "useItemOn",
                ItemStack.class, BlockState.class, Level.class, BlockPos.class,
                Player.class, InteractionHand.class,
                BlockHitResult.class)
                || overrides(cls, "useWithoutItem",
                BlockState.class, Level.class, BlockPos.class,
                Player.class, BlockHitResult.class);
    }

    /** Whether {@code cls} or a superclass below {@link BlockBehaviour} declares the method. */
    private static boolean overrides(Class<?> cls, String name, Class<?>... params) {
        // The walk stops before BlockBehaviour so that the default declared there does not count
        // as an override. Otherwise every block would appear interactive.
        for (Class<?> c = cls; c != null && c != BlockBehaviour.class && c != Object.class; c = c.getSuperclass()) {
            try {
                // This looks only at methods declared on this class, including non-public ones;
                // inherited methods are reached by the loop.
                c.getDeclaredMethod(name, params);
                return true;
            } catch (NoSuchMethodException ignored) {
                // not declared here; try the superclass
            }
        }
        return false;
    }

    /**
     * Blocks known to react to use, so the common answer needs no reflection.
     */
    private static boolean isKnownInteractive(Block b) {
        // instanceof also matches every subclass of these blocks.
        return b instanceof ButtonBlock
                || b instanceof LeverBlock
                || b instanceof DoorBlock
                || b instanceof TrapDoorBlock
                || b instanceof FenceGateBlock
                || b instanceof DiodeBlock
                || b instanceof NoteBlock
                || b instanceof JukeboxBlock
                || b instanceof BellBlock
                || b instanceof CakeBlock
                || b instanceof CandleBlock
                || b instanceof CandleCakeBlock
                || b instanceof DaylightDetectorBlock
                || b instanceof RedStoneOreBlock
                || b instanceof RespawnAnchorBlock
                || b instanceof AbstractCauldronBlock
                || b instanceof ComposterBlock
                || b instanceof CampfireBlock
                || b instanceof BeehiveBlock
                || b instanceof DecoratedPotBlock
                || b instanceof ChiseledBookShelfBlock
                || b instanceof FlowerPotBlock          // a plant in hand moves into it
                || b instanceof DragonEggBlock
                || b instanceof BedBlock                // night skips, spawn set
                || b instanceof VaultBlock              // trial key
                || b instanceof SignBlock;              // glow ink, wax
    }
}
