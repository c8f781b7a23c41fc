// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, at which
// permission level. What is sent to it is printed and kept (getMessages, failures also in getFailures).
package net.minecraft.commands;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> failures = new CopyOnWriteArrayList<>();

    // server is null for a client-side source.
    public CommandSourceStack(MinecraftServer server, int permissionLevel) {
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * This stub ignores broadcastToOps; Minecraft also sends the text to operators when it is
     * true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        String text = message.get().getString();
        messages.add(text);
        System.out.println(text);
    }

    public void sendFailure(Component message) {
        String text = message.getString();
        messages.add(text);
        failures.add(text);
        System.out.println(text);
    }

    public List<String> getMessages() {
        return List.copyOf(messages);
    }

    public List<String> getFailures() {
        return List.copyOf(failures);
    }
}
