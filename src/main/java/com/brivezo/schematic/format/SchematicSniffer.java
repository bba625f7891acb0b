package com.brivezo.schematic.format;

import com.brivezo.schematic.format.sponge.SpongeSchematicFormat;

import java.io.ByteArrayInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Determine a schematic file's type from its <em>content</em>, not its filename.
 * Users rename schematics freely, so a {@code .schematic} file can really be
 * Sponge data, and the extension is then actively misleading.
 *
 * Dispatch is by file type, never by mod id: the structure alone tells the
 * formats apart. Returns the matching format's file extension (feed it to
 * {@code SchematicFormatRegistry.forFileName("x." + ext)}), or {@code null} when
 * the bytes aren't recognisable, so the caller falls back to the filename.
 */
public final class SchematicSniffer {
    /** Axiom blueprint magic. Not gzip and not NBT, so it is recognised before
     *  any decompression is attempted. */
    private static final int AXIOM_MAGIC = 0x0AE5BB36;

    private SchematicSniffer() {}

    /** Extension of the format the bytes look like, or {@code null} if unknown. */
    public static String extensionOf(byte[] data) {
        // Fewer than 4 bytes cannot hold the 4-byte magic or a gzip stream worth parsing.
        if (data == null || data.length < 4) return null;

        // Big-endian assembly. The & 0xFF keeps negative bytes from sign-extending over the higher
        // bits.
        int magic = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
                  | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        if (magic == AXIOM_MAGIC) return "bp"; // Axiom blueprint

        CompoundTag root;
        try {
            // Any failure, whether not gzip, corrupt NBT or a non-compound root, means
            // "unrecognised", and the caller falls back to the filename.
            root = NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.unlimitedHeap());
        } catch (Exception e) {
            return null; // not gzipped NBT
        }

        // The first check that matches wins. A root carrying keys from several formats is
        // classified by the earliest test in this order.
        if (root.getCompound("Regions").isPresent()) return "litematic";   // Litematica
        if (SpongeSchematicFormat.looksLikeSponge(root)) return "schem";   // Sponge
        if (root.getByteArray("Blocks").isPresent()) return "schematic";   // MCEdit
        if (root.getList("size").isPresent()) return "nbt";                // Structure Block
        return null;
    }
}
