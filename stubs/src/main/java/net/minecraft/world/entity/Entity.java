// Stand-in for Minecraft's Entity: a typed thing at a position with a look direction, saved as NBT
// ({id, Pos, Rotation} plus its own data).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.TagValueOutput;

public class Entity {
    private final String typeId;
    private double x, y, z;
    private float yRot, xRot;
    /** Stand-in only: the entity's own data (items held, pose, ...). */
    public final CompoundTag data = new CompoundTag();

    public Entity(String typeId) {
        this.typeId = typeId;
    }

    public String typeId() {
        return typeId;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The stand-in level never removes an entity it holds. */
    public boolean isRemoved() {
        return false;
    }

    public Component getName() {
        return Component.literal(typeId);
    }

    public boolean save(TagValueOutput out) {
        for (String key : data.keySet()) out.store(key, data.get(key).copy());
        out.putString("id", typeId);
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        out.store("Pos", pos);
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        out.store("Rotation", rot);
        return true;
    }
}
