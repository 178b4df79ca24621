// Stand-in for the game's ClientPacketListener: the local client's end of its connection to the server.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class ClientPacketListener implements Connection.Client {
    private final Minecraft minecraft;
    private Connection connection;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Connection getConnection() {
        return connection;
    }

    /** The tab-list entry of a player online on the server, else null. */
    public PlayerInfo getPlayerInfo(UUID uuid) {
        boolean online = connection != null && connection.isConnected()
            && connection.server().getPlayerList().getPlayer(uuid) != null;
        // The game keeps one entry per player from the tab-list packets; this stub builds a new
        // one on each call.
        return online ? new PlayerInfo(uuid) : null;
    }

    @Override
    public void attached(Connection connection) {
        this.connection = connection;
    }

    @Override
    public boolean canReceive(Identifier payloadId) {
        return ClientPlayNetworking.canReceive(payloadId);
    }

    @Override
    public void receive(Identifier payloadId, byte[] data) {
        ClientPlayNetworking.receive(payloadId, data, minecraft);
    }

    @Override
    public void disconnected(Component reason) {
        minecraft.disconnected(this);
    }
}
