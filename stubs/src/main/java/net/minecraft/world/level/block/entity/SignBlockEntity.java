// Stand-in for Minecraft's SignBlockEntity: the front and back text of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText();
    private SignText back = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SignText getText(boolean isFront) {
        return isFront ? front : back;
    }

    /**
     * Always returns true; Minecraft returns false when the same text is set again, and otherwise
     * marks the block for update.
     */
    public boolean setText(SignText text, boolean isFront) {
        if (isFront) front = text;
        else back = text;
        return true;
    }

    @Override
    protected String typeId() {
        return "minecraft:sign";
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        tag.getCompound("front_text").flatMap(t -> SignText.CODEC.parse(NbtOps.INSTANCE, t).result()).ifPresent(t -> front = t);
        tag.getCompound("back_text").flatMap(t -> SignText.CODEC.parse(NbtOps.INSTANCE, t).result()).ifPresent(t -> back = t);
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        tag.put("front_text", front.toTag());
        tag.put("back_text", back.toTag());
    }
}
