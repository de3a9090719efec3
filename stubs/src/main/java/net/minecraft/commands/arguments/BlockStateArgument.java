// Stand-in for Minecraft's BlockStateArgument: reads a block id with optional [property=value,...].
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.Optional;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateArgument implements ArgumentType<BlockState> {
    private static final DynamicCommandExceptionType UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> Component.literal("Unknown block type '" + id + "'"));
    private static final DynamicCommandExceptionType BAD_PROPERTY = new DynamicCommandExceptionType(p -> Component.literal("Invalid block property '" + p + "'"));

    public static BlockStateArgument block() {
        return new BlockStateArgument();
    }

    /**
     * This stub returns the BlockState itself; Minecraft's getBlock returns a BlockInput, which
     * also keeps the properties as typed and any block-entity data.
     */
    public static BlockState getBlock(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockState.class);
    }

    @Override
    public BlockState parse(StringReader reader) throws CommandSyntaxException {
        ResourceLocation id = new ResourceLocationArgument().parse(reader);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) throw UNKNOWN_BLOCK.create(id);
        BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        // Only a bracketed property list is read here, and setting a property twice just keeps the
        // last value; Minecraft rejects a duplicate property and also reads block-entity data in
        // braces.
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                String key = reader.readUnquotedString();
                reader.expect('=');
                String value = reader.readUnquotedString();
                Property<?> property = state.getProperties().stream().filter(p -> p.getName().equals(key)).findFirst().orElse(null);
                if (property == null) throw BAD_PROPERTY.create(key);
                state = with(state, property, value);
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) throws CommandSyntaxException {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) throw BAD_PROPERTY.create(property.getName() + "=" + value);
        return state.setValue(property, parsed.get());
    }
}
