// Stand-in for the game's PlayerList: the online players, their login, saving, respawn and removal.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.host.Output;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The online player with this UUID, or null. */
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    /** The online player with this login name (case-insensitive), or null. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getPlainTextName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** A snapshot of the online players in join order. */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    /**
     * Logs a connection in: builds the player for its name, reads its saved data (or places it at
     * the world spawn), then runs placeNewPlayer. Returns the player, or null when it was not added.
     */
    public ServerPlayer login(Connection connection) {
        NameAndId profile = NameAndId.offline(connection.playerName());
        ServerPlayer existing = getPlayer(profile.id());
        if (existing != null) existing.connection.disconnect(Component.literal("You logged in from another location"));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.connection = new ServerGamePacketListenerImpl(connection, player);
        connection.setPlayer(player);
        try {
            load(player);
        } catch (IOException | RuntimeException e) {
            Output.error(e);
            connection.disconnect(Component.literal("Failed to load player data"));
            return null;
        }
        placeNewPlayer(connection, player, new CommonListenerCookie(profile));
        return players.contains(player) ? player : null;
    }

    private void load(ServerPlayer player) throws IOException {
        Path file = playerFile(player);
        if (!Files.exists(file)) {
            Vec3 spawn = Vec3.atBottomCenterOf(server.overworld().getRespawnData().pos());
            player.setLevel(server.overworld());
            player.setPos(spawn.x, spawn.y, spawn.z);
            return;
        }
        CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        player.load(TagValueInput.create(problems, player.registryAccess(), tag));
        if (!problems.isEmpty()) Output.line("[error] problems reading player data of " + player.getPlainTextName() + ": " + problems.getReport());
    }

    /** Adds the logged-in player at its level and position and fires ServerPlayerEvents.JOIN. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        if (!connection.isConnected()) return;
        player.level().addEntity(player);
        players.add(player);
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
    }

    /** Writes the player's whole data to playerdata/&lt;uuid&gt;.dat at once. */
    protected void save(ServerPlayer player) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, player.registryAccess());
        player.saveWithoutId(output);
        if (!problems.isEmpty()) Output.line("[error] problems saving player data of " + player.getPlainTextName() + ": " + problems.getReport());
        Path file = playerFile(player);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(player.getUUID() + ".dat.tmp");
            NbtIo.writeCompressed(output.buildResult(), temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Output.line("[error] failed to save player data of " + player.getPlainTextName());
            Output.error(e);
        }
    }

    private Path playerFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    /** Saves every online player. */
    public void saveAll() {
        for (ServerPlayer player : getPlayers()) save(player);
    }

    /** Saves the player and takes it out of the list and its level. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        save(player);
        players.remove(player);
        player.level().removeEntity(player);
    }

    /**
     * Replaces the player with a new one for the same profile and connection, placed where
     * findRespawnPositionAndUseSpawnBlock says. keepAllPlayerData: the old player was alive (e.g.
     * leaving the End), so everything carries over; after a death only what the game keeps does.
     * A respawn point whose bed is gone is cleared.
     */
    public ServerPlayer respawn(ServerPlayer original, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        if (!players.contains(original)) return original;
        TeleportTransition transition = original.findRespawnPositionAndUseSpawnBlock(true, TeleportTransition.PostTeleportTransition.DO_NOTHING);
        Connection connection = original.connection.getConnection();
        ServerLevel level = transition.newLevel();
        ServerPlayer player = new ServerPlayer(server, level, original.nameAndId());
        player.connection = original.connection;
        player.connection.player = player;
        connection.setPlayer(player);
        player.restoreFrom(original, keepAllPlayerData);
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(original, player, keepAllPlayerData);
        Vec3 pos = transition.position();
        player.setPos(pos.x, pos.y, pos.z);
        player.setRot(transition.yRot(), transition.xRot());
        if (transition.missingRespawnBlock()) player.setRespawnPosition(null, false);
        if (!connection.isConnected() || !players.contains(original)) {
            // Kicked while the respawn was worked out: the new player is saved in the old one's
            // place, as if it had been removed right after respawning.
            save(player);
            return player;
        }
        original.level().removeEntity(original);
        players.set(players.indexOf(original), player);
        level.addEntity(player);
        transition.postTeleportTransition().onTransition(player);
        if (transition.missingRespawnBlock())
            player.sendSystemMessage(Component.literal("You have no home bed or charged respawn anchor, or it was obstructed"));
        return player;
    }
}
