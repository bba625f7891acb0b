// Stand-in for Minecraft's NBT Tag: only what Buildprint calls, plus the binary form real files use.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11,
            TAG_LONG_ARRAY = 12;

    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    /** Reads the payload of a tag of the given type. */
    static Tag read(byte id, DataInput in, int depth) throws IOException {
        // Nesting above 512 fails here with a plain IOException, where Minecraft checks depth
        // through its NbtAccounter.
        if (depth > 512) throw new IOException("NBT nested too deep");
        switch (id) {
            case TAG_LIST: return ListTag.readPayload(in, depth);
            case TAG_COMPOUND: return CompoundTag.readPayload(in, depth);
            case TAG_BYTE: return new ValueTag(id, in.readByte());
            case TAG_SHORT: return new ValueTag(id, in.readShort());
            case TAG_INT: return new ValueTag(id, in.readInt());
            case TAG_LONG: return new ValueTag(id, in.readLong());
            case TAG_FLOAT: return new ValueTag(id, in.readFloat());
            case TAG_DOUBLE: return new ValueTag(id, in.readDouble());
            case TAG_STRING: return new ValueTag(id, in.readUTF());
            case TAG_BYTE_ARRAY: {
                byte[] a = new byte[length(in)];
                in.readFully(a);
                return new ValueTag(id, a);
            }
            case TAG_INT_ARRAY: {
                int[] a = new int[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new ValueTag(id, a);
            }
            case TAG_LONG_ARRAY: {
                long[] a = new long[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new ValueTag(id, a);
            }
            // Id 0, the end tag, also throws here, though Minecraft reads it as an end tag.
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT array length " + n);
        return n;
    }
}
