// Stand-in for Minecraft's Entity: a typed thing at a position with a look direction and a box, saved
// as NBT ({id, Pos, Rotation} plus its own data).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final String typeId;
    /**
     * Stays 0 for every entity until setId, where Minecraft gives each new entity its own id.
     */
    private int id;
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    private boolean onGround, shiftKeyDown, noGravity, invisible;
    /** Stand-in only: the entity's size and eye height. */
    protected float width = 0.6F, height = 1.8F, eyeHeight = 1.62F;
    /** Stand-in only: the entity's own data (items held, pose, ...). */
    public final CompoundTag data = new CompoundTag();

    public Entity(String typeId) {
        this.typeId = typeId;
    }

    public String typeId() {
        return typeId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Level level() {
        return level;
    }

    /** Stand-in only: the level the entity is in. */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** One game tick: the stand-in entity only counts it. */
    public void tick() {
        tickCount++;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Moves the entity and turns it to the given look. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Makes the current look the previous one too (the stand-in keeps no previous position). */
    public void setOldPosAndRot() {
        yRotO = yRot;
        xRotO = xRot;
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

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public double getEyeY() {
        return y + eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public AABB getBoundingBox() {
        // Every type uses player size here, 0.6 wide and 1.8 tall, where Minecraft takes the size
        // from the entity type.
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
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

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getViewYRot(float partialTicks) {
        return partialTicks == 1.0F ? yRot : yRotO + partialTicks * (yRot - yRotO);
    }

    public float getViewXRot(float partialTicks) {
        return partialTicks == 1.0F ? xRot : xRotO + partialTicks * (xRot - xRotO);
    }

    /** The unit vector the entity looks along (yaw 0 faces +Z, pitch 90 faces down). */
    public Vec3 getLookAngle() {
        return direction(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTicks) {
        return direction(getViewXRot(partialTicks), getViewYRot(partialTicks));
    }

    private static Vec3 direction(float pitch, float yaw) {
        double p = Math.toRadians(pitch), w = Math.toRadians(yaw);
        return new Vec3(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public boolean onGround() {
        return onGround;
    }

    /** Stand-in only: whether the entity stands on the ground. */
    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isSwimming() {
        // Always false, where Minecraft reads the entity's swimming flag.
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** The stand-in level never removes an entity it holds. */
    public boolean isRemoved() {
        return false;
    }

    public Component getName() {
        // Shows the type id as given, where Minecraft uses the custom name or the type's
        // translated name.
        return Component.literal(typeId);
    }

    /** Stand-in only: reads {Pos, Rotation} and keeps the rest as the entity's data. */
    void load(CompoundTag tag) {
        // Keys such as NoGravity or OnGround stay only in data and set no field, unlike
        // Minecraft's load, which applies them.
        for (String key : tag.keySet()) {
            if (!key.equals("id") && !key.equals("Pos") && !key.equals("Rotation")) data.put(key, tag.get(key).copy());
        }
        tag.getList("Pos").ifPresent(pos -> setPos(pos.getDouble(0).orElse(0.0), pos.getDouble(1).orElse(0.0),
                pos.getDouble(2).orElse(0.0)));
        tag.getList("Rotation").ifPresent(rot -> {
            yRot = yRotO = rot.getFloat(0).orElse(0F);
            xRot = xRotO = rot.getFloat(1).orElse(0F);
        });
    }

    /**
     * Always returns true and writes only data, id, Pos and Rotation. What setNoGravity and
     * setInvisible set is not saved, where Minecraft writes those flags and can return false, as
     * for a passenger.
     */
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
