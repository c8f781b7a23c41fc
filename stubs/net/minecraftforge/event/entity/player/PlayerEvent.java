// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerEvent; the host posts
// PlayerLoggedInEvent on MinecraftForge.EVENT_BUS when a player joins the server.
package net.minecraftforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class PlayerEvent extends Event {
    private final ServerPlayer player;

    public PlayerEvent(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Forge's getEntity returns Player, not ServerPlayer.
     */
    public ServerPlayer getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(ServerPlayer player) {
            super(player);
        }
    }
}
