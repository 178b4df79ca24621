// Stand-in for the Fabric API's ClientPlayNetworking: payload receivers and sending for the local client.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    /** Registers the handler for a payload type; false when that type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True while connected to a server that takes this payload type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connection() != null && PayloadTypeRegistry.serverboundPlay().codec(type.id()) != null;
    }

    /** Encodes the payload with its serverbound codec and hands the bytes to the server. */
    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        Connection connection = connection();
        if (connection == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        Identifier id = payload.type().id();
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type not registered for sending: " + id);
        }
        var buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        connection.receiveFromClient(id, buffer.toByteArray());
    }

    /** Host: whether a receiver is registered for the payload id. */
    public static boolean canReceive(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** Host: decodes the bytes with the clientbound codec and runs the receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier id, byte[] data, Minecraft client) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        var codec = PayloadTypeRegistry.clientboundPlay().codec(id);
        if (handler == null || codec == null) {
            throw new IllegalStateException("No receiver or codec for payload " + id);
        }
        CustomPacketPayload payload = codec.decode(new RegistryFriendlyByteBuf(data));
        handler.receive(payload, () -> client);
    }

    private static Connection connection() {
        var client = Minecraft.getInstance();
        var listener = client == null ? null : client.getConnection();
        var connection = listener == null ? null : listener.getConnection();
        return connection != null && connection.isConnected() ? connection : null;
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
