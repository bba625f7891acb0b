// Stand-in for Minecraft's SignText: one face of a sign (four lines, a dye colour, glowing), and
// its NBT form {messages: [4 strings], color, has_glowing_text}.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public final class SignText {
    public static final Codec<SignText> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<SignText> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof CompoundTag tag)) return DataResult.error("Not a compound: " + input);
            ListTag list = tag.getList("messages").orElse(new ListTag());
            Component[] lines = new Component[4];
            for (int i = 0; i < 4; i++) {
                // A line is a plain string or a {text: ...} component.
                int line = i;
                // Only the plain text survives; Minecraft's codec keeps styled components and also
                // reads filtered_messages.
                String text = list.getString(line)
                        .or(() -> list.getCompound(line).flatMap(c -> c.getString("text"))).orElse("");
                lines[i] = Component.literal(text);
            }
            DyeColor color = DyeColor.byName(tag.getString("color").orElse("black"), DyeColor.BLACK);
            return DataResult.success(new SignText(lines, color, tag.getBoolean("has_glowing_text").orElse(false)));
        }
    };

    private final Component[] messages;
    private final DyeColor color;
    private final boolean glowing;

    public SignText() {
        this(new Component[] {Component.literal(""), Component.literal(""), Component.literal(""),
                Component.literal("")}, DyeColor.BLACK, false);
    }

    private SignText(Component[] messages, DyeColor color, boolean glowing) {
        this.messages = messages;
        this.color = color;
        this.glowing = glowing;
    }

    /**
     * The filtered flag is ignored; Minecraft returns the filtered lines when it is set and they
     * exist.
     */
    public Component getMessage(int index, boolean filtered) {
        return messages[index];
    }

    public Component[] getMessages(boolean filtered) {
        return messages.clone();
    }

    public SignText setMessage(int index, Component message) {
        Component[] next = messages.clone();
        next[index] = message;
        return new SignText(next, color, glowing);
    }

    public DyeColor getColor() {
        return color;
    }

    public boolean hasGlowingText() {
        return glowing;
    }

    /** Stand-in only: the NBT form the codec reads. */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Component c : messages) list.add(StringTag.valueOf(c.getString()));
        tag.put("messages", list);
        tag.putString("color", color.getSerializedName());
        tag.putByte("has_glowing_text", (byte) (glowing ? 1 : 0));
        return tag;
    }

    @Override
    public String toString() {
        return Arrays.toString(messages) + " " + color + (glowing ? " glowing" : "");
    }
}
