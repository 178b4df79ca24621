// Stand-in for the game's MinecraftServer: a world folder with three levels, players, commands and console-driven ticks.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.host.Output;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final Path worldDir;
    private final WorldData worldData;
    private final String singleplayerOwner;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Set<UUID> operators = new HashSet<>();
    private PlayerList playerList;
    private Commands commands;
    private boolean running;
    private int tickCount;

    /**
     * A server on the world folder. The levels live as long as this object, so a stop and a
     * new start keep the world as a saved world would.
     *
     * @param singleplayerOwner the owner of an integrated server, or null for a dedicated one
     */
    public MinecraftServer(Path worldDir, long seed, boolean hardcore, String singleplayerOwner) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.worldData = new WorldData(hardcore);
        this.singleplayerOwner = singleplayerOwner;
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END))
            levels.put(key, new ServerLevel(this, key, seed));
    }

    /**
     * Starts: fires SERVER_STARTING, then builds the command dispatcher and lets mods register.
     * An exception from a listener stops the start and is thrown; the server is then not running.
     */
    public void start() {
        if (running) throw new IllegalStateException("The server is already running");
        playerList = new PlayerList(this);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        Commands fresh = new Commands();
        CommandRegistrationCallback.EVENT.invoker().register(fresh.getDispatcher(), new CommandBuildContext(),
                isSingleplayer() ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED);
        commands = fresh;
        running = true;
    }

    /** One tick: pending chunk loads complete, players tick, then END_SERVER_TICK fires. */
    public void tick() {
        if (!running) throw new IllegalStateException("The server is not running");
        tickCount++;
        for (ServerLevel level : levels.values()) level.tickChunks();
        for (ServerPlayer player : playerList.getPlayers()) player.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /**
     * Stops: SERVER_STOPPING, every player saved and disconnected, SERVER_STOPPED. A listener's
     * exception is printed and the stop goes on.
     */
    public void stop() {
        if (!running) return;
        running = false;
        try {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        } catch (RuntimeException e) {
            Output.error(e);
        }
        playerList.saveAll();
        for (ServerPlayer player : playerList.getPlayers()) player.connection.disconnect(Component.literal("Server closed"));
        try {
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        } catch (RuntimeException e) {
            Output.error(e);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The level for the key, or null when the world has no such dimension. */
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Collection<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** ROOT is the world folder; other resources are folders inside it. */
    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public boolean isSingleplayer() {
        return singleplayerOwner != null;
    }

    public boolean isSingleplayerOwner(NameAndId profile) {
        return singleplayerOwner != null && singleplayerOwner.equals(profile.name());
    }

    public void addOperator(NameAndId profile) {
        operators.add(profile.id());
    }

    public boolean isOperator(NameAndId profile) {
        return operators.contains(profile.id());
    }
}
