// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));
    private final MinecraftServer server;
    private final String textName;
    private final Component displayName;
    private final Entity entity;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, String textName, Component displayName, Entity entity, ServerLevel level, Vec3 position, int permissionLevel, boolean silent) {
        this.server = server;
        this.textName = textName;
        this.displayName = displayName;
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, textName, displayName, entity, this.level, position, level, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, textName, displayName, entity, level, position, permissionLevel, true);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(server, textName, displayName, entity, level, position, permissionLevel, silent);
    }

    /**
     * This stub ignores broadcastToAdmins; in Minecraft a true value also passes the message on to
     * operators when the feedback game rules allow it.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else server.sendSystemMessage(message);
    }

    @Override
    public java.util.Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().getName()).toList();
    }
}
