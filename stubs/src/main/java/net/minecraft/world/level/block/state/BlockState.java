// Stand-in for Minecraft's BlockState: a block with one value for each of its properties; states are shared.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    public boolean isAir() {
        return block == Blocks.AIR || block == Blocks.CAVE_AIR || block == Blocks.VOID_AIR;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        for (BlockState state : block.getPossibleStates()) {
            boolean match = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                Object wanted = entry.getKey() == property ? value : entry.getValue();
                if (!state.values.get(entry.getKey()).equals(wanted)) {
                    match = false;
                    break;
                }
            }
            if (match) return state;
        }
        throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Every colliding block is a full cube and every other one empty, unlike Minecraft's
        // per-block shapes such as slabs.
        return block.collides() ? Shapes.block() : Shapes.empty();
    }

    public boolean blocksMotion() {
        return block.collides();
    }

    public boolean isSolid() {
        return block.collides();
    }

    public boolean canBeReplaced() {
        return block.replaceable();
    }

    public boolean liquid() {
        return !getFluidState().isEmpty();
    }

    public FluidState getFluidState() {
        return block.fluid().defaultFluidState();
    }

    @Override
    public String toString() {
        // Starts with the bare block id, whereas Minecraft's state string starts with the block's
        // own toString, Block{...}.
        String id = BuiltInRegistries.BLOCK.getKey(block).toString();
        if (values.isEmpty()) return id;
        return id + values.entrySet().stream().map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .sorted().collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Comparable value) {
        return property.getName(value);
    }
}
