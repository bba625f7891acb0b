package com.brivezo.schematic.compare;

import com.brivezo.compat.SignCompat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/**
 * Read sign text as a plain comparable value so a schematic's desired signs can
 * be compared against the signs in the world by value equality.
 *
 * Version-divergent sign-text handling funnels through {@link SignCompat}.
 */
public final class SignTextDiff {
    private SignTextDiff() {}

    /** One face of a sign as plain values. {@code color} is a vanilla dye name
     *  ({@code "black"} being the default). */
    public record Face(String[] lines, String color, boolean glowing) {}

    /** Decode a schematic block entity at the given footprint coords into
     *  front+back {@link Face}s, or {@code null} when it carries no sign text. */
    public static Face[] desired(Schematic schem, int x, int y, int z, RegistryAccess registries) {
        BlockEntityData be = null;
        for (BlockEntityData d : schem.blockEntities()) {
            // If several entries share these coordinates, the first one wins and the rest are
            // ignored.
            if (d.x() == x && d.y() == y && d.z() == z) { be = d; break; }
        }
        if (be == null) return null;
        // The codec parses through registry-aware ops, so registry-backed parts of the text can be
        // resolved.
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        Face front = decodeFace(be.nbt(), "front_text", ops);
        Face back = decodeFace(be.nbt(), "back_text", ops);
        // A sign whose faces are both blank and default counts as "nothing desired". equal() then
        // accepts any world sign at this spot.
        if (!hasContent(front) && !hasContent(back)) return null;
        return new Face[] { front, back };
    }

    /** Read a live sign's two faces as plain values, or {@code null} if not a sign. */
    public static Face[] world(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) return null;
        // Index 0 must be the front and index 1 the back, the same order desired() uses. Otherwise
        // equal() compares mismatched sides.
        return new Face[] { faceOf(SignCompat.getText(sign, true)), faceOf(SignCompat.getText(sign, false)) };
    }

    /** True when every desired face matches the existing one. A {@code null}
     *  desired side matches anything; a desired face never matches a {@code null} side. */
    public static boolean equal(Face[] want, Face[] have) {
        // A null array counts as two null faces. A null want always matches, and a null have fails
        // against any desired face.
        return faceEqual(want == null ? null : want[0], have == null ? null : have[0])
            && faceEqual(want == null ? null : want[1], have == null ? null : have[1]);
    }

    private static boolean faceEqual(Face want, Face have) {
        if (want == null) return true; // desired nothing → nothing to enforce
        if (have == null) return false;
        // Each face is read as exactly four lines. Lines are trimmed and null counts as "", so "Hi
        // " equals "Hi" and null equals "".
        for (int i = 0; i < 4; i++) {
            String a = want.lines()[i] == null ? "" : want.lines()[i].trim();
            String b = have.lines()[i] == null ? "" : have.lines()[i].trim();
            if (!a.equals(b)) return false;
        }
        return Objects.equals(want.color(), have.color())
            && want.glowing() == have.glowing();
    }

    private static Face faceOf(SignText text) {
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) lines[i] = SignCompat.line(text, i);
        return new Face(lines, text.getColor().getSerializedName(), text.hasGlowingText());
    }

    private static Face decodeFace(CompoundTag nbt, String faceKey, RegistryOps<Tag> ops) {
        Optional<CompoundTag> side = nbt.getCompound(faceKey);
        if (side.isEmpty()) return null;
        // A side that fails to parse becomes null, the same as a missing side, so it enforces
        // nothing in equal().
        SignText text = SignCompat.codec().parse(ops, side.get()).result().orElse(null);
        return text == null ? null : faceOf(text);
    }

    public static boolean hasContent(Face f) {
        if (f == null) return false;
        for (String s : f.lines()) if (s != null && !s.isBlank()) return true;
        // Lines that are only whitespace are not content. A glowing or non-black face counts as
        // content even with no text.
        return f.glowing() || (f.color() != null && !f.color().equals("black"));
    }
}
