/*
 * Tracks live ambush encounters by instance id and decides whether each succeeds or fails from
 * kills, ship states and a game-tick deadline. begin registers an encounter from a definition's
 * success_events and failure_events. recordDeath and recordShipDestroyed add to the killed set of
 * every matching encounter. tick, given the current game time, settles and removes encounters,
 * running quest hooks, reputation and rewards on success or failure actions otherwise. The
 * insertion-ordered map is the state shared by all of these, and reset empties it.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

final class EncounterOutcomeTracker {
    private final Map<UUID,Encounter> encounters = new LinkedHashMap<>();

    void reset(){encounters.clear();}

    void begin(UUID encounter, ServerPlayer owner, AmbushDefinition definition, Set<UUID> mobs, Set<UUID> ships, long now){
        JsonObject raw=definition.raw();
        JsonObject failure=raw.has("failure_events")?raw.getAsJsonObject("failure_events"):new JsonObject();
        JsonObject success=raw.has("success_events")?raw.getAsJsonObject("success_events"):new JsonObject();
        // At 1024 live encounters the new one is not stored, and its start hooks are skipped too
        // because this return comes first.
        if (encounters.size()>=1024) { Ambush.LOGGER.warn("Encounter outcome capacity reached; no success reward registered"); return; }
        Set<UUID> targets=new HashSet<>(); Set<UUID> protectedShips=new HashSet<>();
        Set<String> destroyKeys=new HashSet<>(AmbushDefinition.strings(success,"destroy_ships"));
        Set<String> protectKeys=new HashSet<>(AmbushDefinition.strings(success,"protect_ships"));
        Set<String> foundDestroy=new HashSet<>();
        Set<String> foundProtect=new HashSet<>();
        for (UUID id:ships){
            ShipRecord ship=ShipOperationJournal.get(owner.server).get(id); if(ship==null) continue;
            // An empty destroy_ships list makes every ship found in the journal a target.
            if(destroyKeys.isEmpty()||destroyKeys.contains(ship.structureKey)) {targets.add(id); foundDestroy.add(ship.structureKey);}
            if(protectKeys.contains(ship.structureKey)) {protectedShips.add(id); foundProtect.add(ship.structureKey);}
        }
        // If a named destroy or protect key matched no ship, the encounter is stored as invalid
        // and fails on its first tick.
        boolean valid=foundDestroy.containsAll(destroyKeys)&&foundProtect.containsAll(protectKeys);
        // The timeout comes from success_events, then from failure_events, else 12000 ticks. With
        // now 5000 and no timeout set, the deadline is 17000.
        long timeout=success.has("timeout_ticks")?success.get("timeout_ticks").getAsLong():failure.has("timeout_ticks")?failure.get("timeout_ticks").getAsLong():12000L;
        // Mobs count toward the kill total only when no destroy_ships list narrows the targets.
        Set<UUID> targetMobs=destroyKeys.isEmpty()?Set.copyOf(mobs):Set.of();
        Set<ResourceLocation> factions=new HashSet<>(); // the factions whose mobs came, less those allied with the player
        for(UUID mob:mobs){ ResourceLocation faction=FactionMobs.factionOf(owner.serverLevel().getEntity(mob)); if(faction!=null&&AmbushRuntime.factions().attitude(owner.server,owner.getUUID(),faction)!=FactionStanding.Attitude.ALLY) factions.add(faction); }
        // The minimum kill percent defaults to 100, so every target mob and ship must die. The
        // definition JSON is deep-copied, so later edits to it do not reach this encounter.
        encounters.put(encounter,new Encounter(owner.getUUID(),now+timeout,failure.has("minimum_kill_percent")?failure.get("minimum_kill_percent").getAsDouble():100.0,targetMobs,targets,protectedShips,raw.deepCopy(),valid,factions));
        completeHooks(owner,raw,"on_start_task_tag");
    }

    /**
     * killed is a set, so a repeated death of the same entity is counted once per encounter.
     */
    void recordDeath(Entity entity){
        for(Encounter encounter:encounters.values())
            if(encounter.mobs.contains(entity.getUUID())) encounter.killed.add(entity.getUUID());
    }

    void recordShipDestroyed(MinecraftServer server,ShipRecord ship){
        // Captured, terminating or cleanup-requested ships get no credit. So do ships without a
        // sealed health baseline or hull count. These are not marked killed in any encounter
        // either, because the method returns before the loop below.
        if(ship.captured||ship.terminating||ship.cleanupRequested||!ship.healthBaselineSealed||ship.initialHullCount<=0) return;
        ShipDestructionCredit.confirm(server,ship);
        UUID credited=ShipDestructionCredit.recipient(ship,server.overworld().getGameTime());
        // Reputation is recorded only when a claimant exists. The factions named by
        // reputation-type destroyed_rewards entries are gathered and handed over alongside the
        // ship's declared faction.
        if(ShipDestructionCredit.claimRecipient(ship,server.overworld().getGameTime())!=null){
            Set<ResourceLocation> explicit=new HashSet<>();
            if(ship.action().has("destroyed_rewards"))for(JsonElement raw:ship.action().getAsJsonArray("destroyed_rewards")){
                JsonObject reward=raw.getAsJsonObject(); if("reputation".equals(reward.get("type").getAsString())) explicit.add(ResourceLocation.parse(reward.get("faction").getAsString()));
            }
            FactionReputation.recordShipDefeated(server,credited,ShipOperationJournal.get(server).declaredFaction(ship).faction(),explicit);
            ShipOperationJournal.get(server).setDirty();
        }
        for(Encounter encounter:encounters.values()) if(encounter.ships.contains(ship.actionId)) encounter.killed.add(ship.actionId);
        // Set.add returns false once the "outcome:destroyed_rewards" marker is present, so these
        // rewards pay at most once per ship.
        if(ship.action().has("destroyed_rewards")&&ship.completedActivations.add("outcome:destroyed_rewards")){
            // With no credited player, the ship's owner receives the rewards.
            EncounterRewards.apply(server,credited==null?ship.ownerId:credited,ship.action().get("destroyed_rewards"));
            ShipOperationJournal.get(server).setDirty();
        }
    }

    /** Settles the encounters due; returns the ids of those that ended. */
    List<UUID> tick(MinecraftServer server,long now){
        List<UUID> ended=new ArrayList<>(); Iterator<Map.Entry<UUID,Encounter>> it=new ArrayList<>(encounters.entrySet()).iterator(); // a copy: failure events may begin new encounters
        while(it.hasNext()){
            // An invalid encounter starts out failed.
            Map.Entry<UUID,Encounter> next=it.next(); Encounter e=next.getValue(); ServerPlayer owner=server.getPlayerList().getPlayer(e.owner); boolean failed=!e.valid;
            // A protected ship fails the encounter if it is missing, captured, pending cleanup or
            // terminally failed.
            for(UUID id:e.protectedShips){ ShipRecord ship=ShipOperationJournal.get(server).get(id); if(ship==null||ship.captured||ship.isCleanupPending()||ship.terminalFailure) failed=true; }
            // A target ship that left the journal, or was captured, cleaned up or failed, without
            // being recorded as killed also fails the encounter.
            for(UUID id:e.ships){ ShipRecord s=ShipOperationJournal.get(server).get(id); if(!e.killed.contains(id)&&(s==null||s.captured||s.isCleanupPending()||s.terminalFailure)) failed=true; }
            int total=e.mobs.size()+e.ships.size();
            // Example: with 3 mobs, 1 ship and a minimum of 75, killing 3 gives 300/4 = 75, which
            // succeeds. With no targets, total is 0, so success is impossible. Success is checked
            // before the deadline, so it wins on the same tick. An offline owner still ends the
            // encounter, but without hooks or rewards.
            if(!failed&&total>0&&e.killed.size()*100.0/total>=e.minimum){ if(owner!=null){completeHooks(owner,e.raw,"on_success_task_tag"); for(ResourceLocation faction:e.factions) FactionReputation.recordAmbushDefeated(server,owner,faction); if(e.raw.has("success_events")) EncounterRewards.apply(owner,e.raw.getAsJsonObject("success_events").get("rewards")); for(UUID id:e.protectedShips){ShipRecord ship=ShipOperationJournal.get(server).get(id); if(ship!=null) ship.eventLastFired.put("departure:requested",now);} ShipOperationJournal.get(server).setDirty();} ended.add(next.getKey()); encounters.remove(next.getKey()); continue; }
            // Failure, or reaching the deadline, removes the encounter. Failure hooks and actions
            // run only if the owner is online.
            if(failed||now>=e.deadline){ if(owner!=null){completeHooks(owner,e.raw,"on_failure_task_tag"); if(e.raw.has("failure_events")) runFailure(owner,e.raw.getAsJsonObject("failure_events"));} ended.add(next.getKey()); encounters.remove(next.getKey()); }
        }
        return ended;
    }

    private static void completeHooks(ServerPlayer player,JsonObject raw,String field){ if(raw.has("ftb_quests")) FtbQuestsIntegration.completeTaggedTasks(player,raw.getAsJsonObject("ftb_quests"),field); }
    /**
     * Actions of type "ambush" spawn at the player's position. Any other action runs its command
     * text with {player} replaced by the player's name, at permission level 2 with output
     * suppressed.
     */
    private static void runFailure(ServerPlayer player,JsonObject failure){
        if(!failure.has("actions")) return;
        for(JsonElement raw:failure.getAsJsonArray("actions")){ JsonObject action=raw.getAsJsonObject(); if("ambush".equals(action.get("type").getAsString())) AmbushRuntime.runActionAt(player,action,player.position()); else player.server.getCommands().performPrefixedCommand(player.server.createCommandSourceStack().withPermission(2).withSuppressedOutput(),action.get("command").getAsString().replace("{player}",player.getGameProfile().getName())); }
    }

    /**
     * The constructor stores immutable copies of the passed sets. killed is the only set that
     * changes afterwards.
     */
    private static final class Encounter{ final UUID owner; final long deadline; final double minimum; final Set<UUID> mobs,ships,protectedShips,killed=new HashSet<>(); final JsonObject raw; final boolean valid; final Set<ResourceLocation> factions; Encounter(UUID owner,long deadline,double minimum,Set<UUID> mobs,Set<UUID> ships,Set<UUID> protectedShips,JsonObject raw,boolean valid,Set<ResourceLocation> factions){this.factions=Set.copyOf(factions);this.owner=owner;this.deadline=deadline;this.minimum=minimum;this.mobs=Set.copyOf(mobs);this.ships=Set.copyOf(ships);this.protectedShips=Set.copyOf(protectedShips);this.raw=raw;this.valid=valid;}}
}
