// Stand-in for Minecraft's ServerPlayer: a connected player; what it is sent is printed to the server's output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, getGameProfile().getName(), getName(), this, serverLevel(), position(), getPermissionLevel(), false);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // In Minecraft, this message goes to the player's client over the network, not to the
        // server's output.
        server.print("[to " + getGameProfile().getName() + "] " + message.getString());
    }

    /** Moves the player to another level, as a portal does. */
    public Entity changeDimension(ServerLevel destination, double x, double y, double z) {
        ServerLevel from = serverLevel();
        if (destination == from) {
            teleportTo(x, y, z);
            return this;
        }
        from.removeEntity(this);
        setPos(x, y, z);
        destination.addFreshEntity(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), destination.dimension()));
        return this;
    }

    /** A player who dies is told so and respawns at the world spawn with full health. */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // In Minecraft, a dead player waits on the death screen until the client asks to respawn,
        // and the respawn builds a new ServerPlayer. This stub respawns at once and moves and
        // heals this same object, so references held across a death stay valid here.
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) {
            if (getHealth() <= 0) setHealth(1);
            return;
        }
        server.print(getGameProfile().getName() + " died" + (source.getEntity() != null ? " (killed by " + source.getEntity().getName().getString() + ")" : ""));
        getActiveEffects().clear();
        ServerLevel spawnLevel = server.overworld();
        net.minecraft.core.BlockPos spawn = spawnLevel.getSharedSpawnPos();
        if (serverLevel() != spawnLevel) {
            serverLevel().removeEntity(this);
            setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
            spawnLevel.addFreshEntity(this);
        } else {
            teleportTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
        setHealth(getMaxHealth());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(this));
    }

    /** A sound sent to this player alone, at its position. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        server.print(String.format("[sound %s] %s at %.1f, %.1f, %.1f (volume %.2f, pitch %.2f)", getGameProfile().getName(), sound.getLocation(), getX(), getY(), getZ(), volume, pitch));
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
