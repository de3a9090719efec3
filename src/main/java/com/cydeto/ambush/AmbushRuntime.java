package com.cydeto.ambush;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * The mod's running part: the loaded datapack content, and (as the other issues land) the encounters it starts. One
 * instance lives for the whole game; its reload listeners refill themselves on each datapack reload.
 */
final class AmbushRuntime {
    private static final AmbushRuntime INSTANCE = new AmbushRuntime();

    private final FactionRegistry factions = new FactionRegistry();
    private final FactionSupportRegistry factionSupports = new FactionSupportRegistry();
    private final InvasionRegistry invasionProfiles = new InvasionRegistry();
    private final ArmorSetRegistry armorSets = new ArmorSetRegistry();
    private final NaturalAirshipCurveRegistry curves = new NaturalAirshipCurveRegistry();
    private final AmbushRegistry registry = new AmbushRegistry();

    private AmbushRuntime() {
    }

    /** Factions first, then what names them; ship profiles before the definitions that resolve them. */
    static void addReloadListeners(AddReloadListenerEvent event) {
        event.addListener(INSTANCE.factions);
        event.addListener(INSTANCE.factionSupports);
        event.addListener(INSTANCE.invasionProfiles);
        event.addListener(INSTANCE.armorSets);
        event.addListener(INSTANCE.curves);
        event.addListener((ResourceManagerReloadListener) ShipActionProfileRegistry::reload);
        event.addListener(INSTANCE.registry);
    }

    static AmbushRegistry registry() {
        return INSTANCE.registry;
    }

    static FactionRegistry factions() {
        return INSTANCE.factions;
    }

    static FactionSupportRegistry factionSupports() {
        return INSTANCE.factionSupports;
    }

    static InvasionRegistry invasionProfiles() {
        return INSTANCE.invasionProfiles;
    }

    static ArmorSetRegistry armorSets() {
        return INSTANCE.armorSets;
    }

    static boolean debugEnabled() {
        return Ambush.debugLogging();
    }

    static void debugLog(String format, Object... args) {
        Ambush.debug(format, args);
    }
}
