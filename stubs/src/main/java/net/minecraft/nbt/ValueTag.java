// Stand-in helper for Minecraft's primitive, string and array NBT tags (one class for all of them).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    /** The tag's value when it is a primitive, string or array tag holding a {@code type}. */
    static <T> Optional<T> value(Tag tag, Class<T> type) {
        return tag instanceof ValueTag t && type.isInstance(t.value) ? Optional.of(type.cast(t.value)) : Optional.empty();
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return switch (value) {
            case byte[] a -> new ValueTag(id, a.clone());
            case int[] a -> new ValueTag(id, a.clone());
            case long[] a -> new ValueTag(id, a.clone());
            default -> this;
        };
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (value) {
            case Byte b -> out.writeByte(b);
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case Float f -> out.writeFloat(f);
            case Double d -> out.writeDouble(d);
            case String s -> out.writeUTF(s);
            case byte[] a -> { out.writeInt(a.length); out.write(a); }
            case int[] a -> { out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            case long[] a -> { out.writeInt(a.length); for (long v : a) out.writeLong(v); }
            default -> throw new IOException("Unwritable NBT value " + value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == id && Objects.deepEquals(t.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {value});
    }

    @Override
    public String toString() {
        // Prints Java's plain forms, such as "1" for a byte and "[1, 2]" for a byte array, unlike
        // Minecraft's SNBT "1b" and "[B;1B,2B]". Strings get quotes but no escaping.
        return switch (value) {
            case String s -> '"' + s + '"';
            case byte[] a -> Arrays.toString(a);
            case int[] a -> Arrays.toString(a);
            case long[] a -> Arrays.toString(a);
            default -> String.valueOf(value);
        };
    }
}
