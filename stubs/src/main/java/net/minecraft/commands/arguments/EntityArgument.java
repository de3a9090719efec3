// Stand-in for Minecraft's EntityArgument: a player name or a selector @s, @p, @a, @e with [type=..., tag=..., limit=...].
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(Component.literal("No entity was found"));
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(Component.literal("No player was found"));
    private static final SimpleCommandExceptionType BAD_SELECTOR = new SimpleCommandExceptionType(Component.literal("Invalid selector"));
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NO_ENTITIES.create();
        return found;
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return getEntities(context, name).iterator().next();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        for (Entity entity : context.getArgument(name, Selector.class).find(context.getSource()))
            if (entity instanceof ServerPlayer player) return player;
        throw NO_PLAYERS.create();
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // A bare word is looked up only as a player name here; Minecraft also accepts an entity
        // UUID.
        if (!reader.canRead() || reader.peek() != '@') return new Selector(reader.readUnquotedString(), null, null, playersOnly, single ? 1 : Integer.MAX_VALUE);
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        // Only @s, @p, @a and @e are known here; Minecraft also has @r, which picks a random
        // player.
        if ("spae".indexOf(kind) < 0) {
            reader.setCursor(start);
            throw BAD_SELECTOR.createWithContext(reader);
        }
        ResourceLocation type = null;
        String tag = null;
        // With a single-result argument this stub quietly caps @a or @e at one result; Minecraft
        // rejects such a selector unless it limits itself to one.
        int limit = kind == 's' || kind == 'p' || single ? 1 : Integer.MAX_VALUE;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                String key = reader.readUnquotedString();
                reader.expect('=');
                int valueStart = reader.getCursor();
                while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
                String value = reader.getString().substring(valueStart, reader.getCursor());
                // Only type, tag and limit are read here, with no ! negation; Minecraft also reads
                // options such as distance, coordinates, sort and name.
                switch (key) {
                    case "type" -> type = ResourceLocation.parse(value);
                    case "tag" -> tag = value;
                    case "limit" -> limit = Integer.parseInt(value);
                    default -> {
                        reader.setCursor(start);
                        throw BAD_SELECTOR.createWithContext(reader);
                    }
                }
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        // A players-only argument just drops non-players from @e here; Minecraft rejects a
        // selector that can include other entities.
        return new Selector(String.valueOf(kind), type, tag, playersOnly || kind == 'p' || kind == 'a', limit);
    }

    /** A parsed player name or selector, resolved against the command's source. */
    public record Selector(String kind, ResourceLocation type, String tag, boolean playersOnly, int limit) {
        public List<Entity> find(CommandSourceStack source) {
            List<Entity> candidates = new ArrayList<>();
            switch (kind) {
                case "s" -> {
                    if (source.getEntity() != null) candidates.add(source.getEntity());
                }
                case "p", "a" -> candidates.addAll(source.getServer().getPlayerList().getPlayers());
                case "e" -> {
                    for (ServerLevel level : source.getServer().getAllLevels()) level.getAllEntities().forEach(candidates::add);
                }
                default -> {
                    ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(kind);
                    if (player != null) candidates.add(player);
                }
            }
            candidates.removeIf(e -> !e.isAlive() || playersOnly && !(e instanceof ServerPlayer)
                    || type != null && !BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(type) || tag != null && !e.getTags().contains(tag));
            if (kind.equals("p")) candidates.sort(Comparator.comparingDouble(e -> e.distanceToSqr(source.getPosition())));
            return candidates.subList(0, Math.min(limit, candidates.size()));
        }
    }
}
