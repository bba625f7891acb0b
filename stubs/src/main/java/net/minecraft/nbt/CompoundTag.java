// Stand-in for Minecraft's CompoundTag: only what Buildprint calls, over a keyed map of tags.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    static CompoundTag readPayload(DataInput in, int depth) throws IOException {
        CompoundTag c = new CompoundTag();
        byte id;
        while ((id = in.readByte()) != TAG_END) {
            String key = in.readUTF();
            c.tags.put(key, Tag.read(id, in, depth + 1));
        }
        return c;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putInt(String key, int v) {
        put(key, new ValueTag(TAG_INT, v));
    }

    public void putShort(String key, short v) {
        put(key, new ValueTag(TAG_SHORT, v));
    }

    public void putByte(String key, byte v) {
        put(key, new ValueTag(TAG_BYTE, v));
    }

    public void putLong(String key, long v) {
        put(key, new ValueTag(TAG_LONG, v));
    }

    public void putString(String key, String v) {
        put(key, new ValueTag(TAG_STRING, v));
    }

    public void putByteArray(String key, byte[] v) {
        put(key, new ValueTag(TAG_BYTE_ARRAY, v));
    }

    public void putIntArray(String key, int[] v) {
        put(key, new ValueTag(TAG_INT_ARRAY, v));
    }

    public void putLongArray(String key, long[] v) {
        put(key, new ValueTag(TAG_LONG_ARRAY, v));
    }

    private Optional<Number> number(String key) {
        return ValueTag.value(tags.get(key), Number.class);
    }

    public Optional<Byte> getByte(String key) {
        return number(key).map(Number::byteValue);
    }

    public Optional<Short> getShort(String key) {
        return number(key).map(Number::shortValue);
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(Number::doubleValue);
    }

    public Optional<Boolean> getBoolean(String key) {
        return number(key).map(n -> n.byteValue() != 0);
    }

    public Optional<String> getString(String key) {
        return ValueTag.value(tags.get(key), String.class);
    }

    public Optional<byte[]> getByteArray(String key) {
        return ValueTag.value(tags.get(key), byte[].class);
    }

    public Optional<int[]> getIntArray(String key) {
        return ValueTag.value(tags.get(key), int[].class);
    }

    public Optional<long[]> getLongArray(String key) {
        return ValueTag.value(tags.get(key), long[].class);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Keys and values are printed as they are, without the quoting and type suffixes of the
        // game's SNBT text.
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }
}
