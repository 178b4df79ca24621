// Stand-in for the game's ServerGamePacketListenerImpl: a joined player's side of the connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public Connection getConnection() {
        return connection;
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    /**
     * Sends a game packet. The console clients show no vanilla game state (the `info` word reads
     * the server side), so vanilla packets such as the experience update end here.
     */
    public void send(Packet<?> packet) {
    }
}
