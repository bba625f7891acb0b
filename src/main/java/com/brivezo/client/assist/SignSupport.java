package com.brivezo.client.assist;

import com.brivezo.compat.SignCompat;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.model.BlockEntityData;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Completes sign placement: when the assist places a sign it stages the desired front/back text for
 * the block position; when the sign editor then opens at that position, the staged text is written
 * straight in.
 *
 * <p>Single-player writes the sign block entity directly on the integrated server; a multiplayer
 * client sends a {@link ServerboundSignUpdatePacket} for each side with content and mirrors the
 * text on the client sign entity.
 */
public final class SignSupport {

    /** Ticks before a staged sign write is considered stale (three seconds). */
    private static final int WINDOW = 60;

    /** Staged text; a side is null when it has no authored text to write. */
    private record Pending(SignText front, SignText back, int tick) {}

    /**
     * Keyed by the packed position, so each position holds at most one staging; placing again at
     * the same spot replaces it.
     */
    private static final Map<Long, Pending> PENDING = new ConcurrentHashMap<>();

    private SignSupport() {}

    /** Stage authored sign text for a just-placed sign block entity. */
    static void onPlaced(Minecraft mc, PlaceTargeter.Target target) {
        if (mc.player == null || mc.level == null || !ConfigManager.get().assistWriteSigns) {
            return;
        }
        if (!(target.desired().getBlock() instanceof SignBlock)) {
            return;
        }
        SignText front = null;
        SignText back = null;
        BlockEntityData data = target.blockEntity();
        if (data != null) {
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, mc.level.registryAccess());
            front = decode(data.nbt(), "front_text", ops);
            back = decode(data.nbt(), "back_text", ops);
        }
        int now = mc.player.tickCount;
        // Stale entries are swept only here, on the next placement; an entry whose editor never
        // opens stays until then.
        PENDING.values().removeIf(p -> now - p.tick() > WINDOW); // drop stale stagings
        // A side without content is stored as null so later writes leave that side untouched
        // rather than blanking it.
        PENDING.put(target.pos().asLong(), new Pending(hasContent(front) ? front : null,
                hasContent(back) ? back : null, now));
    }

    /**
     * Called when a sign editor opens. If the position was staged by the assist (and is not stale),
     * writes the text and returns {@code true}; otherwise returns {@code false}. A staging for the
     * position is consumed either way.
     */
    public static boolean handleEditorOpen(BlockPos pos) {
        if (pos == null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Removed before any check, so a stale staging, or one found while the player is missing,
        // is still consumed.
        Pending pending = PENDING.remove(pos.asLong());
        // With WINDOW = 60, text staged at tick 100 is accepted when the editor opens at tick 160
        // and rejected at 161.
        if (pending == null || mc.player == null || mc.player.tickCount - pending.tick() > WINDOW) {
            return false; // not ours (or stale)
        }
        SignText front = pending.front();
        SignText back = pending.back();

        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null && mc.level != null) {
            // Single-player: write the authoritative sign entity.
            ResourceKey<Level> dim = mc.level.dimension();
            // The dimension is read on the client thread; the write itself runs on the server
            // thread, which owns the server level.
            server.execute(() -> writeServerSign(server, dim, pos, front, back));
        } else if (mc.getConnection() != null) {
            // Multiplayer: send the update packets to the server.
            if (hasContent(front)) {
                mc.getConnection().send(update(pos, true, front));
            }
            if (hasContent(back)) {
                mc.getConnection().send(update(pos, false, back));
            }
            // Packets go out only for sides with content; the local mirror updates the client sign
            // entity without waiting for the server's echo.
            mc.execute(() -> applyClient(mc.level, pos, front, back)); // immediate feedback
        }
        // True whenever a fresh staging existed, even if both sides were null and nothing was
        // written.
        return true;
    }

    /** One side's lines as a sign update packet. */
    private static ServerboundSignUpdatePacket update(BlockPos pos, boolean front, SignText text) {
        // Always four entries, one per sign row, in order.
        return SignCompat.updatePacket(pos, front,
                List.of(line(text, 0), line(text, 1), line(text, 2), line(text, 3)));
    }

    private static void writeServerSign(IntegratedServer server, ResourceKey<Level> dim,
            BlockPos pos, SignText front, SignText back) {
        ServerLevel level = server.getLevel(dim);
        if (level == null || !(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
            return;
        }
        if (front != null) {
            SignCompat.setText(sign, front, true);
        }
        if (back != null) {
            SignCompat.setText(sign, back, false);
        }
        sign.setChanged();
        BlockState state = level.getBlockState(pos);
        // Resends the block so the new text reaches clients tracking this position.
        level.sendBlockUpdated(pos, state, state, 3);
    }

    private static void applyClient(Level level, BlockPos pos, SignText front, SignText back) {
        if (level == null || !(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
            return;
        }
        if (front != null) {
            SignCompat.setText(sign, front, true);
        }
        if (back != null) {
            SignCompat.setText(sign, back, false);
        }
        sign.setChanged();
    }

    /** Decode one {@code front_text}/{@code back_text} compound into authored sign text (or null). */
    private static SignText decode(CompoundTag nbt, String key, RegistryOps<Tag> ops) {
        Optional<CompoundTag> side = nbt.getCompound(key);
        if (side.isEmpty()) {
            return null;
        }
        // A parse failure gives null, which later counts as no content.
        return SignCompat.codec().parse(ops, side.get()).result().orElse(null);
    }

    /** Line {@code i} of the text as a plain string. */
    private static String line(SignText text, int i) {
        return SignCompat.line(text, i);
    }

    /**
     * A side counts as authored if any of the four lines is non-empty, or the text glows, or its
     * dye is not the default black.
     */
    private static boolean hasContent(SignText text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (!line(text, i).isEmpty()) {
                return true;
            }
        }
        // Glow/color with no lines is still authored content worth writing.
        return text.hasGlowingText() || text.getColor() != DyeColor.BLACK;
    }
}
