// Stand-in for Minecraft's MultiPlayerGameMode: the player's actions on the world (use, break,
// inventory clicks), done the plain way on the world the stand-in's server shares with the client.
// Using an item on a block face opens the block's menu, or converts the block with a tool (an axe
// strips it, a shovel makes a path, a hoe tills), grows a plant with bone meal, lights the portal
// frame in front with flint and steel, or places the held block item's block in the next cell in its
// placement state. A bucket is used at the block in view (water in and out). Breaking is at once in
// creative, else one hit with the right tool and four without. Each change reaches the client's
// block update handling, as the server's packet would.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.portal.PortalShape;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class MultiPlayerGameMode {
    private static final Map<Block, Block> GROWN = Map.of(Blocks.SHORT_GRASS, Blocks.TALL_GRASS,
            Blocks.FERN, Blocks.LARGE_FERN, Blocks.SEAGRASS, Blocks.TALL_SEAGRASS);
    private static final Set<Block> PATH_FROM = Set.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL,
            Blocks.MYCELIUM, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT);
    private static final Set<Block> TILLED_FROM = Set.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.DIRT_PATH);

    /** The block being broken and how far, 1 being broken; null when none. */
    private BlockPos destroying;
    private float progress;

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = use(player, hand, hit);
        return Mixins.fireReturnable(this, "useItemOn", "RETURN", result, player, hand, hit).getReturnValue();
    }

    private InteractionResult use(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        Level level = player.level();
        BlockPos pos = hit.getBlockPos();
        BlockState clicked = level.getBlockState(pos);
        // The hand argument is ignored and the main-hand item is always used, unlike the game,
        // which uses the item in the given hand.
        ItemStack stack = player.getMainHandItem();
        // Sneaking always skips the block's menu here, while in the game sneaking with both hands
        // empty still opens it.
        if (!player.isShiftKeyDown() && clicked.getMenuProvider(level, pos) instanceof MenuProvider menu) {
            player.connection.openMenu(pos, menu.menuType());
            return InteractionResult.SUCCESS;
        }
        if (useOn(player, pos, clicked, hit.getDirection(), stack)) {
            if (stack.isDamageableItem()) wear(player, stack);
            else if (!player.isCreative()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        if (!(stack.getItem() instanceof BlockItem item)) return InteractionResult.PASS;
        BlockPlaceContext context = new BlockPlaceContext(player, hand, stack, hit);
        Block block = item instanceof StandingAndWallBlockItem standing && hit.getDirection().getAxis().isHorizontal()
                ? standing.wallBlock() : item.getBlock();
        BlockState state = context.canPlace() ? block.getStateForPlacement(context) : null;
        if (state == null) return InteractionResult.FAIL;
        change(player, context.getClickedPos(), state);
        if (!player.isCreative()) stack.shrink(1);
        if (block instanceof SignBlock) player.connection.receive(new ClientboundOpenSignEditorPacket(context.getClickedPos()));
        return InteractionResult.SUCCESS;
    }

    /** A tool's, bone meal's or flint and steel's use on the clicked block; false when none applies. */
    private static boolean useOn(LocalPlayer player, BlockPos pos, BlockState clicked, Direction face, ItemStack stack) {
        Holder<Item> item = stack.getItem().builtInRegistryHolder();
        Block block = clicked.getBlock();
        BlockState to = null;
        if (item.is(ItemTags.AXES)) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            to = BuiltInRegistries.BLOCK.getOptional(Identifier.fromNamespaceAndPath(id.getNamespace(), "stripped_" + id.getPath()))
                    .map(stripped -> clicked.hasProperty(BlockStateProperties.AXIS)
                            ? stripped.defaultBlockState().setValue(BlockStateProperties.AXIS, clicked.getValue(BlockStateProperties.AXIS))
                            : stripped.defaultBlockState())
                    .orElse(null);
        } else if (item.is(ItemTags.SHOVELS) && PATH_FROM.contains(block)) {
            // The block becomes a path whatever face is clicked and whatever is above it, where
            // the game's shovel needs a face other than the bottom and air above the block.
            to = Blocks.DIRT_PATH.defaultBlockState();
        } else if (item.is(ItemTags.HOES) && (TILLED_FROM.contains(block) || block == Blocks.COARSE_DIRT || block == Blocks.ROOTED_DIRT)) {
            to = (TILLED_FROM.contains(block) ? Blocks.FARMLAND : Blocks.DIRT).defaultBlockState();
        } else if (stack.getItem() == Items.BONE_MEAL && GROWN.containsKey(block)
                && player.level().getBlockState(pos.above()).canBeReplaced()) {
            BlockState grown = GROWN.get(block).defaultBlockState();
            change(player, pos, grown.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
            change(player, pos.above(), grown.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
            return true;
        } else if (stack.getItem() == Items.FLINT_AND_STEEL) {
            for (Direction.Axis axis : new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z}) {
                Optional<PortalShape> shape = PortalShape.findEmptyPortalShape(player.level(), pos.relative(face), axis);
                if (shape.isEmpty()) continue;
                BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_AXIS, axis);
                for (BlockPos cell : shape.get().interior()) change(player, cell, portal);
                return true;
            }
        }
        if (to == null) return false;
        change(player, pos, to);
        return true;
    }

    /** Sets the block in the world, then hands the client the server's update of it. */
    private static void change(LocalPlayer player, BlockPos pos, BlockState state) {
        player.level().setBlock(pos, state, 3);
        player.connection.handleBlockUpdate(new ClientboundBlockUpdatePacket(pos.immutable(), state));
    }

    /** One use of a tool's durability, outside creative; a worn-out tool breaks. */
    private static void wear(Player player, ItemStack tool) {
        if (player.isCreative()) return;
        tool.setDamageValue(tool.getDamageValue() + 1);
        if (tool.getDamageValue() >= tool.getMaxDamage()) tool.shrink(1);
    }

    /**
     * A bucket used at the block in view: a water bucket waterlogs a block that can be, else puts a
     * water source in the cell across the face hit, and is emptied; an empty bucket takes a water source.
     */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        // Only the main-hand item is looked at, whatever hand is given, and only water is handled,
        // while the game's buckets act on the item in the given hand and take any source fluid.
        boolean full = player.getMainHandItem().getItem() == Items.WATER_BUCKET;
        if (!full && player.getMainHandItem().getItem() != Items.BUCKET) return InteractionResult.PASS;
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = player.level().clip(new ClipContext(eye, eye.add(player.getViewVector(1F).scale(player.blockInteractionRange())),
                ClipContext.Block.OUTLINE, full ? ClipContext.Fluid.NONE : ClipContext.Fluid.SOURCE_ONLY, player));
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        BlockState at = player.level().getBlockState(pos);
        if (!full) {
            if (at.getBlock() != Blocks.WATER || !at.getFluidState().isSource()) return InteractionResult.PASS;
            change((LocalPlayer) player, pos, Blocks.AIR.defaultBlockState());
        } else if (at.hasProperty(BlockStateProperties.WATERLOGGED) && !at.getValue(BlockStateProperties.WATERLOGGED)) {
            change((LocalPlayer) player, pos, at.setValue(BlockStateProperties.WATERLOGGED, true));
        } else if (player.level().getBlockState(pos.relative(hit.getDirection())).canBeReplaced()) {
            change((LocalPlayer) player, pos.relative(hit.getDirection()), Blocks.WATER.defaultBlockState());
        } else {
            return InteractionResult.FAIL;
        }
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(full ? Items.BUCKET : Items.WATER_BUCKET));
        return InteractionResult.SUCCESS;
    }

    /** True when the block was hit this tick (breaking it or making progress). */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.level().getBlockState(pos).isAir()) return false;
        if (!pos.equals(destroying)) {
            destroying = pos.immutable();
            progress = 0;
        }
        ItemStack tool = player.getMainHandItem();
        progress += player.isCreative() || tool.isCorrectToolForDrops(player.level().getBlockState(pos)) ? 1F : 0.25F;
        if (progress >= 1) {
            stopDestroyBlock();
            destroyBlock(pos);
            if (tool.isDamageableItem()) wear(player, tool);
        }
        return true;
    }

    public boolean isDestroying() {
        return destroying != null;
    }

    public void stopDestroyBlock() {
        destroying = null;
        progress = 0;
    }

    /** Breaks the block: the cell becomes air. */
    public boolean destroyBlock(BlockPos pos) {
        LocalPlayer player = Minecraft.getInstance().player;
        boolean broken = player != null && !player.level().getBlockState(pos).isAir();
        if (broken) change(player, pos, Blocks.AIR.defaultBlockState());
        return Mixins.fireReturnable(this, "destroyBlock", "RETURN", broken, pos).getReturnValue();
    }

    /** Tells the server of a creative-mode stack put in menu slot {@code slot}. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The stack is put straight into the inventory menu's slot on the client, where the game
        // sends it to the server in a packet.
        if (player != null && player.isCreative()) player.inventoryMenu.getSlot(slot).set(stack);
    }

    /**
     * A click on a slot of the player's open menu: SWAP trades it with hotbar slot {@code button};
     * PICKUP swaps it with the carried stack, or puts the carried stack (button 1: one of it) onto
     * the same item. The click in a block's menu acts on the server's, over the block's own container.
     */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId) return;
        AbstractContainerMenu server = Minecraft.getInstance().getConnection().serverMenu(containerId);
        if (server != null) menu = server;
        Slot target = menu.getSlot(slot);
        ItemStack here = target.getItem();
        if (input == ContainerInput.SWAP) {
            target.set(player.getInventory().getItem(button));
            player.getInventory().setItem(button, here);
            return;
        }
        // Every input other than SWAP takes this path as a PICKUP; in the game, other kinds of
        // click act in their own ways.
        ItemStack carried = menu.getCarried();
        boolean same = !carried.isEmpty() && (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried));
        // With an empty cursor, a button 1 click swaps the whole stack into the cursor here, where
        // the game's right-click picks up half of it.
        int moved = button == 1 ? 1 : carried.getCount();
        if (!same) {
            target.set(carried);
            menu.setCarried(here);
        } else if (here.isEmpty()) {
            target.set(carried.copyWithCount(moved));
            carried.shrink(moved);
        } else {
            // The merge is not capped at the item's maximum stack size, unlike the game, which
            // leaves the excess on the cursor.
            here.grow(moved);
            target.set(here);
            carried.shrink(moved);
        }
        player.containerMenu.setCarried(menu.getCarried());
    }
}
