// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a named player on the stand-in
// server; an operator has permission level 4, anyone else 0. System messages are printed.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerPlayer {
    public final MinecraftServer server;
    private final String name;
    private volatile boolean op;

    public ServerPlayer(MinecraftServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public String getScoreboardName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermissions(int level) {
        return (op ? 4 : 0) >= level;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[to " + name + "] " + message.getString());
    }
}
