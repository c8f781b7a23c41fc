// Stand-in for Minecraft's net.minecraft.server.MinecraftServer, driven by the host:
// start() builds the commands (every CommandRegistrationEvent listener) and posts the
// starting/started events, joinPlayer() adds a player and posts its login, and runTasks() runs
// what execute() queued, on the host's thread. The player list is shared with the RCON stand-in,
// so it is safe to change from another thread. Its world is the folder <game>/world.
package net.minecraft.server;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public class MinecraftServer {
    private final boolean dedicated;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private volatile Commands commands = new Commands();
    private volatile String motd = "A Minecraft Server";

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public void start() {
        registerCommands();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** The mod listens for no server stop, so there is nothing to tell it. */
    public void stop() {
    }

    public void registerCommands() {
        Commands rebuilt = new Commands();
        // The build context and selection go to listeners as null, where the game passes real
        // ones.
        CommandRegistrationEvent.EVENT.invoker().register(rebuilt.getDispatcher(), null, null);
        commands = rebuilt;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4);
    }

    public Commands getCommands() {
        return commands;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public Path getWorldPath(LevelResource resource) {
        return FMLPaths.GAMEDIR.get().resolve("world").resolve(resource.getId()).normalize();
    }

    public int getMaxPlayers() {
        // Fixed here; the game takes it from its server settings.
        return 20;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    // Returns how many tasks ran.
    public int runTasks() {
        int count = 0;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
            count++;
        }
        return count;
    }

    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(players);
    }

    // Null when no player of that name (any case) is online.
    public ServerPlayer getPlayer(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer joinPlayer(String name, boolean op) {
        ServerPlayer player = new ServerPlayer(this, name, op);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    // Returns false when no such player was online.
    public boolean removePlayer(String name) {
        ServerPlayer player = getPlayer(name);
        return player != null && players.remove(player);
    }
}
