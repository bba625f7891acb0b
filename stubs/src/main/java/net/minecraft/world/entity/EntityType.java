// Stand-in for Minecraft's EntityType: a registered kind of entity that makes its entities, loaded
// from NBT by their "id". A few common types, one for each stand-in entity class.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    static {
        reg("armor_stand", LivingEntity::new);
        reg("item_frame", Entity::new);
        reg("glow_item_frame", Entity::new);
        reg("painting", Entity::new);
        reg("minecart", Entity::new);
        reg("item", ItemEntity::new);
        reg("experience_orb", ExperienceOrb::new);
        reg("tnt", PrimedTnt::new);
        reg("falling_block", FallingBlockEntity::new);
        reg("arrow", Projectile::new);
        reg("pig", Mob::new);
        reg("zombie", Mob::new);
    }

    private final Function<String, T> factory;

    private EntityType(Function<String, T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> void reg(String name, Function<String, T> factory) {
        BuiltInRegistries.ENTITY_TYPE.register("minecraft:" + name, new EntityType<>(factory));
    }

    /** Stand-in only: makes sure every type is registered. */
    public static void bootstrap() {}

    /** The entity the tag describes, run through {@code processor}; null for an unknown or missing id. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnRequest request,
            EntityProcessor processor) {
        Identifier id = Identifier.tryParse(tag.getString("id").orElse(""));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getValue(id);
        if (type == null) return null;
        // Passengers listed in the tag are not loaded in this stub, unlike Minecraft, whose
        // loadEntityRecursive also makes each passenger and sets it riding this entity.
        Entity entity = type.factory.apply(id.toString());
        entity.load(tag);
        return processor.process(entity);
    }
}
