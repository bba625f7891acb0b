// Stand-in for Minecraft's BlockEntityType: a registered kind of block entity, under the id its block
// entities save with, made by its block.
package net.minecraft.world.level.block.entity;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    private final BiFunction<BlockPos, BlockState, T> factory;

    private BlockEntityType(BiFunction<BlockPos, BlockState, T> factory) {
        this.factory = factory;
    }

    /** Stand-in only: registers the type of the block entities {@code block} makes, once per id. */
    public static void registerFor(Block block) {
        EntityBlock eb = (EntityBlock) block;
        String id = eb.newBlockEntity(BlockPos.ZERO, block.defaultBlockState()).typeId();
        if (!BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(Identifier.parse(id))) {
            BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id, new BlockEntityType<>(eb::newBlockEntity));
        }
    }

    /** Stand-in only: a new block entity of this type. */
    T create(BlockPos pos, BlockState state) {
        return factory.apply(pos, state);
    }
}
