// Stand-in for Minecraft's Block: a block kind with its states, collision and fluid.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    private final boolean collides;
    private final boolean replaceable;
    private final Fluid fluid;
    private final List<BlockState> states = new ArrayList<>();
    private final BlockState defaultState;

    public Block(boolean collides, boolean replaceable, Fluid fluid, Property<?>... properties) {
        this.collides = collides;
        this.replaceable = replaceable;
        this.fluid = fluid;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos)
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) states.add(new BlockState(this, combo));
        // The default is always the first combination of property values, whereas a Minecraft
        // block can register another state as its default.
        defaultState = states.get(0);
    }

    public Block() {
        this(true, false, Fluids.EMPTY);
    }

    /** A tick that was scheduled for this block ({@code Level.scheduleTick}), on the server. */
    public void tick(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
    }

    /** A neighbour at {@code from} changed ({@code Level.updateNeighborsAt}). */
    public void neighborChanged(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, Block neighbor,
            net.minecraft.core.BlockPos from, boolean moving) {
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public List<BlockState> getPossibleStates() {
        return states;
    }

    public boolean collides() {
        return collides;
    }

    public boolean replaceable() {
        return replaceable;
    }

    public Fluid fluid() {
        return fluid;
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.getHolder(BuiltInRegistries.BLOCK.getKey(this)).orElseThrow();
    }

    public String getDescriptionId() {
        return BuiltInRegistries.BLOCK.getKey(this).toLanguageKey("block");
    }

    @Override
    public Item asItem() {
        Item item = BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
        return item;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
