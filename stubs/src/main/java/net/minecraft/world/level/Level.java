// Stand-in for Minecraft's Level: block states in loaded chunks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Identifier.withDefaultNamespace("the_end"));

    /**
     * Every level spans y -64 to 319 here, NETHER and END included, while in Minecraft the nether
     * and the end run from 0 to 255.
     */
    private static final int MIN_Y = -64, HEIGHT = 384;

    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final ChunkSource chunkSource = (cx, cz) -> chunks.get(key(cx, cz));
    private long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    private static long key(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public int getMinY() {
        return MIN_Y;
    }

    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Stand-in only: one game tick passes. */
    public void tickTime() {
        gameTime++;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    /** Stand-in only: makes the chunk present (empty) if it is not. */
    public LevelChunk loadChunk(int cx, int cz) {
        return chunks.computeIfAbsent(key(cx, cz), k -> new LevelChunk(new ChunkPos(cx, cz), MIN_Y, HEIGHT));
    }

    public boolean hasChunk(int cx, int cz) {
        return chunks.containsKey(key(cx, cz));
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private boolean inHeight(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MIN_Y + HEIGHT;
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(key(pos.getX() >> 4, pos.getZ() >> 4));
        // Outside that height this gives AIR, while Minecraft's getBlockState gives VOID_AIR.
        if (chunk == null || !inHeight(pos)) return Blocks.AIR.defaultBlockState();
        return chunk.getSections()[(pos.getY() - MIN_Y) >> 4].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Sets the state in a loaded chunk; a block entity block gets a fresh block entity. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // flags is ignored here: no neighbour or shape updates, lighting or client sync follow,
        // while Minecraft's setBlock drives all of these from those bits.
        LevelChunk chunk = chunks.get(key(pos.getX() >> 4, pos.getZ() >> 4));
        if (chunk == null || !inHeight(pos)) return false;
        BlockState old = chunk.getSections()[(pos.getY() - MIN_Y) >> 4]
                .setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) return false;
        BlockPos at = pos.immutable();
        if (old.getBlock() != state.getBlock()) blockEntities.remove(at);
        if (state.getBlock() instanceof EntityBlock eb && !blockEntities.containsKey(at)) {
            blockEntities.put(at, eb.newBlockEntity(at, state));
        }
        return true;
    }

    /** Nothing watches the stand-in level, so there is no one to tell. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.immutable());
    }

    /** Stand-in only: puts an entity into the level. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            // Only the entity's position is tested against the box, while Minecraft takes every
            // entity whose bounding box intersects it.
            if (e != except && box.contains(e.getX(), e.getY(), e.getZ()) && filter.test(e)) out.add(e);
        }
        return out;
    }
}
