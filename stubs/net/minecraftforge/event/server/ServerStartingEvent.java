// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent: posted on MinecraftForge.EVENT_BUS before the server accepts players.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
