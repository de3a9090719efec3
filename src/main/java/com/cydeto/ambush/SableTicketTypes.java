package com.cydeto.ambush;

import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * Sable sub-level loading ticket types. The holder class keeps Sable classes from loading until
 * Sable is known to be present.
 */
final class SableTicketTypes {
    static final ResourceLocation CLEAN_ROOM_SHIP_ID =
            ResourceLocation.fromNamespaceAndPath("ambush", "clean_room_ship");

    private SableTicketTypes() {
    }

    static void bootstrap() {
        // Returns before touching Holder, so Sable classes are not loaded when Sable is absent.
        if (!ModList.get().isLoaded("sable")) {
            return;
        }
        Holder.touch();
    }

    static SubLevelLoadingTicketType<String> cleanRoomShip() {
        // Forces Holder to initialise, so the ticket type is created once, on first use.
        Holder.touch();
        return Holder.CLEAN_ROOM_SHIP;
    }

    private static final class Holder {
        private static final SubLevelLoadingTicketType<String> CLEAN_ROOM_SHIP =
                SubLevelLoadingTicketType.create(CLEAN_ROOM_SHIP_ID, Codec.STRING);

        /**
         * Empty on purpose; calling it is what triggers Holder's class initialisation.
         */
        private static void touch() {
        }
    }
}
