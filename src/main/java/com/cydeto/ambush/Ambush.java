/*
 * Constructed by the mod loader with the mod event bus and the mod's container. The constructor
 * hooks item, component, networking and setup registration onto that bus, registers the server
 * config and starts the game-bus runtime. The static logger and debug helpers are used by the rest
 * of the mod.
 */
package com.cydeto.ambush;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: registers its items, data component, payloads and server config. Debug logging is
 * switched on with the system property {@code ambush.debug=true}.
 */
@Mod("ambush")
public final class Ambush {
    public static final Logger LOGGER = LoggerFactory.getLogger("ambush");
    /**
     * Read once when the class loads, so setting the system property later has no effect.
     */
    private static final boolean DEBUG = Boolean.getBoolean("ambush.debug");

    /**
     * AmbushNetworking::register and FtbQuestsIntegration.initialize run later, when the bus posts
     * their events; everything else happens during construction.
     */
    public Ambush(IEventBus modBus, ModContainer container) {
        AmbushItems.register(modBus);
        AmbushDataComponents.register(modBus);
        modBus.addListener(AmbushNetworking::register);
        modBus.addListener(FMLCommonSetupEvent.class, event -> FtbQuestsIntegration.initialize());
        container.registerConfig(ModConfig.Type.SERVER, AmbushSafetyConfig.SPEC);
        SableTicketTypes.bootstrap();
        AmbushRuntime.register();
    }

    public static boolean debugLogging() {
        return DEBUG;
    }

    public static void debug(String format, Object... args) {
        // The prefix is joined to the format string, so SLF4J {} placeholders still take the
        // arguments; with debug off nothing is formatted.
        if (DEBUG) LOGGER.info("[debug] " + format, args);
    }
}
