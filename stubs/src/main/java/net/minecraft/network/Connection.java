// Stand-in for the game's Connection: one player's link between the server and a client, carrying payloads as bytes.
package net.minecraft.network;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.host.Output;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Connection {
    /** The client end. Null on the server side means a vanilla client without the mod. */
    public interface Client {
        default void attached(Connection connection) {
        }

        /** True when the client registered a receiver for this payload id. */
        boolean canReceive(Identifier payloadId);

        void receive(Identifier payloadId, byte[] data);

        void disconnected(Component reason);
    }

    private final MinecraftServer server;
    private final String playerName;
    private final Client client;
    private boolean connected = true;
    private ServerPlayer player;
    private String lastPayload;

    public Connection(MinecraftServer server, String playerName, Client client) {
        this.server = server;
        this.playerName = playerName;
        this.client = client;
        if (client != null) client.attached(this);
    }

    public MinecraftServer server() {
        return server;
    }

    public String playerName() {
        return playerName;
    }

    public Client client() {
        return client;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The player this connection currently plays (replaced on respawn); null before login. */
    public ServerPlayer player() {
        return player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    /** The printed values of the last payload the client received, or null. */
    public String lastPayload() {
        return lastPayload;
    }

    /** Kicks the player: prints the reason, saves and removes the player, tells the client. */
    public void disconnect(Component reason) {
        if (!connected) return;
        Output.line("[disconnect " + playerName + "] " + reason.getString());
        close(reason);
    }

    /** The client leaves on its own: the player is saved and removed without a kick message. */
    public void leave() {
        if (connected) close(Component.literal("Disconnected"));
    }

    private void close(Component reason) {
        connected = false;
        if (player != null) server.getPlayerList().remove(player);
        if (client != null) client.disconnected(reason);
    }

    /**
     * Delivers a payload to a client that registered a receiver for it; others drop it. The
     * console prints what arrives as `[path NAME] values`, decoded from a copy of the bytes.
     */
    public void sendToClient(Identifier id, byte[] data) {
        if (!connected || client == null || !client.canReceive(id)) return;
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(id);
        if (codec != null) {
            lastPayload = describe(codec.decode(new RegistryFriendlyByteBuf(data.clone())));
            Output.line("[" + id.getPath() + " " + playerName + "] " + lastPayload);
        }
        client.receive(id, data.clone());
    }

    /** The payload's record components joined by spaces (toString for other payloads). */
    private static String describe(CustomPacketPayload payload) {
        if (!payload.getClass().isRecord()) return String.valueOf(payload);
        List<String> values = new ArrayList<>();
        for (RecordComponent component : payload.getClass().getRecordComponents()) {
            try {
                component.getAccessor().setAccessible(true);
                values.add(String.valueOf(component.getAccessor().invoke(payload)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.join(" ", values);
    }

    /**
     * A payload from the client: decoded with the serverbound codec and handed to the server's
     * receiver on this thread. A payload that fails to decode is dropped, the exception printed
     * and the sender disconnected.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receiveFromClient(Identifier id, byte[] data) {
        if (!connected || player == null) return;
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().codec(id);
        ServerPlayNetworking.PlayPayloadHandler handler = ServerPlayNetworking.receiver(id);
        if (codec == null || handler == null) {
            Output.line("[error] no server receiver for payload " + id);
            return;
        }
        CustomPacketPayload payload;
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(data);
            payload = codec.decode(buf);
            if (buf.readableBytes() > 0) throw new IllegalArgumentException("Payload " + id + " has " + buf.readableBytes() + " extra bytes");
        } catch (RuntimeException e) {
            Output.error(e);
            disconnect(Component.literal("Network protocol error: failed to decode payload " + id));
            return;
        }
        ServerPlayer sender = player;
        handler.receive(payload, () -> sender);
    }
}
