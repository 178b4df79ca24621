// Stand-in for the Fabric API's ServerPlayNetworking: server-side payload receivers and sending to players.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    /** Registers the server's handler for a payload type; false when one is already registered. */
    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The handler registered for the id, or null. */
    public static synchronized PlayPayloadHandler<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }

    /** True only when the player's client registered a receiver for the type (has the mod). */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        if (player.connection == null) return false;
        Connection connection = player.connection.getConnection();
        return connection.isConnected() && connection.client() != null && connection.client().canReceive(type.id());
    }

    /** Encodes the payload with its clientbound codec and sends the bytes to the player's client. */
    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.clientboundPlay().codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered as clientbound");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        player.connection.getConnection().sendToClient(id, buf.toByteArray());
    }

    /** What a receiver learns about the packet: who sent it. */
    public interface Context {
        ServerPlayer player();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
