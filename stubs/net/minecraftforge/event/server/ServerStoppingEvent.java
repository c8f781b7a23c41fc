// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent: posted on MinecraftForge.EVENT_BUS when the server shuts down.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
