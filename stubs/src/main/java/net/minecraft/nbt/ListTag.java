// Stand-in for Minecraft's ListTag: only what Buildprint calls, as a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    static ListTag readPayload(DataInput in, int depth) throws IOException {
        byte type = in.readByte();
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT list length " + n);
        ListTag l = new ListTag();
        for (int i = 0; i < n; i++) l.list.add(Tag.read(type, in, depth + 1));
        return l;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : list.get(0).getId());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : list) l.list.add(t.copy());
        return l;
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void add(int i, Tag tag) {
        list.add(i, tag);
    }

    @Override
    public Tag set(int i, Tag tag) {
        return list.set(i, tag);
    }

    @Override
    public Tag remove(int i) {
        return list.remove(i);
    }

    /** The element at {@code i}, or null past either end. */
    private Tag at(int i) {
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    private Optional<Number> number(int i) {
        return ValueTag.value(at(i), Number.class);
    }

    public Optional<Integer> getInt(int i) {
        return number(i).map(Number::intValue);
    }

    public Optional<Float> getFloat(int i) {
        return number(i).map(Number::floatValue);
    }

    public Optional<Double> getDouble(int i) {
        return number(i).map(Number::doubleValue);
    }

    public Optional<String> getString(int i) {
        return ValueTag.value(at(i), String.class);
    }

    public Optional<CompoundTag> getCompound(int i) {
        return at(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    @Override
    public String toString() {
        // Elements are joined in Java's list text form, not in the game's SNBT form.
        return list.toString();
    }
}
