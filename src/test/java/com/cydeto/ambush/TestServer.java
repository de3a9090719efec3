package com.cydeto.ambush;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Starts the stand-in server with the mod, as its Main does, and keeps what the players were shown. */
final class TestServer {
    final MinecraftServer server;
    final ServerPlayer dev;
    final List<String> output = new ArrayList<>();

    /**
     * Tests write datapacks and server config into world before constructing this, and build a
     * second one on the same folder to restart.
     */
    TestServer(Path world) {
        server = Main.startServer(world, TestServer.class.getClassLoader());
        server.output = output::add;
        dev = server.getPlayerList().getPlayerByName("Dev");
    }

    void run(String consoleLine) {
        Main.runConsoleLine(server, consoleLine);
    }

    void stop() {
        server.stopServer();
    }
}
