package com.brivezo.schematic.compare;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;

/**
 * Materials a schematic needs beyond the blocks themselves—the dyes for dyed /
 * glowing signs, which the block palette can't show. A dyed sign needs a
 * {@code <color>_dye} (and a glowing one a {@code glow_ink_sac}) on top of the sign.
 *
 * This module knows only about sign text.
 */
public final class SignMaterials {
    private static final String DEFAULT_COLOR = "black";

    private SignMaterials() {}

    /** Dyes / glow-ink the schematic requires (1 per non-default face / glowing
     *  face). Faces with no sign text contribute nothing. */
    public static Map<String, Integer> extras(Schematic schematic, RegistryAccess registries) {
        Map<String, Integer> out = new HashMap<>();
        for (BlockEntityData be : schematic.blockEntities()) {
            // desired() returns null for block entities with no sign text, so only signs add
            // anything here. Each call rescans the whole block-entity list to find this position.
            SignTextDiff.Face[] faces = SignTextDiff.desired(schematic, be.x(), be.y(), be.z(), registries);
            if (faces == null) continue;
            for (SignTextDiff.Face face : faces) {
                if (face == null) continue;
                // A null or "black" colour needs no dye. Any other colour costs one dye per face,
                // so a red front and a red back add 2 to "minecraft:red_dye".
                if (face.color() != null && !face.color().equals(DEFAULT_COLOR)) {
                    out.merge("minecraft:" + face.color() + "_dye", 1, Integer::sum);
                }
                // Glow is counted separately from colour, so a glowing black face still needs one
                // ink sac.
                if (face.glowing()) {
                    out.merge("minecraft:glow_ink_sac", 1, Integer::sum);
                }
            }
        }
        return out;
    }
}
