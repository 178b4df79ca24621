/*
 * Defines the two custom payloads between client and server: Action carries a menu action with a
 * revision to the server, and State carries a JSON-serialized View back. register installs both
 * types and the receiver, which validates and throttles actions per player before passing them to
 * the service. send delivers a View as State when the client can receive it, and otherwise falls
 * back to chat messages for opened views.
 */
package de.ixrerio.farbound;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class FarboundNetwork {
	public static final Gson JSON = new Gson();
	/**
	 * Time of each player's last accepted action in System.nanoTime units; only accepted actions
	 * update it, so repeated dropped clicks do not extend the wait.
	 */
	private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();

	private FarboundNetwork() {
	}

	public static void register() {
		PayloadTypeRegistry.serverboundPlay().register(Action.TYPE, Action.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(State.TYPE, State.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(Action.TYPE, (payload, context) -> {
			// Actions that arrive before the service exists or after the server has stopped are
			// dropped silently.
			if (Farbound.service == null) {
				return;
			}
			if (payload.revision() < 0) {
				ExpeditionService.message(context.player(), "Invalid menu revision.");
				Farbound.service.sendView(context.player());
				return;
			}
			// Actions arriving within 80 ms of the previous one are dropped; the player gets the current view instead.
			final var now = System.nanoTime();
			final var last = LAST_ACTION.get(context.player().getUUID());
			// Example: with actions at 0 ms and 50 ms, the second is dropped, while one at 90 ms
			// is handled and becomes the new reference.
			if (last != null && now - last < 80_000_000L) {
				Farbound.service.sendView(context.player());
				return;
			}
			LAST_ACTION.put(context.player().getUUID(), now);
			Farbound.service.handle(context.player(), payload.action(), payload.value(), payload.revision());
		});
	}

	public static void send(final ServerPlayer player, final View view) {
		if (ServerPlayNetworking.canSend(player, State.TYPE)) {
			ServerPlayNetworking.send(player, new State(JSON.toJson(view)));
		} else if (view.open) {
			// Without the client channel a View is reported only when it is an opened dashboard,
			// so background updates send no chat.
			ExpeditionService.message(player, "Status: " + view.status + ", distance: " + view.distance
					+ ". The dashboard requires Farbound on the client.");
			ExpeditionService.message(player, "Install Farbound on this client, then open /farbound. All expedition and operator actions are in the dashboard.");
		}
	}

	public record Action(String action, String value, int revision) implements CustomPacketPayload {
		public static final Type<Action> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farbound", "action"));
		/**
		 * Decoding enforces string limits of 32 characters for the action and 128 for the value,
		 * and the revision is a variable-length int.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(
				ByteBufCodecs.stringUtf8(32), Action::action,
				ByteBufCodecs.stringUtf8(128), Action::value,
				ByteBufCodecs.VAR_INT, Action::revision,
				Action::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record State(String json) implements CustomPacketPayload {
		public static final Type<State> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farbound", "state"));
		/**
		 * The whole View JSON must fit within 262144 characters to be encoded.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(
				ByteBufCodecs.stringUtf8(262_144), State::json, State::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Plain data sent to the client as JSON, where the field names become the JSON keys.
	 */
	public static class View {
		public int revision;
		public int distance;
		public int countdown;
		public int remaining;
		public int homeRadius = 100;
		public int cooldownSeconds;
		public boolean admin;
		public boolean canPause;
		public boolean homeReached;
		public boolean occupied;
		public String adminInfo = "";
		public List<Online> online = new ArrayList<>();
		public List<Online> recovery = new ArrayList<>();
		public List<String> inspection = new ArrayList<>();
		public String status = "NONE";
		public String phase = "HOME";
		public String inventory = "STORE";
		public String notice = "";
		public boolean leader;
		public boolean invited;
		public boolean ready;
		public boolean worldSpawn;
		public boolean homeward;
		public boolean netherBlocked;
		public boolean endBlocked;
		public boolean enderStore = true;
		public boolean xpStore = true;
		public boolean rulesChanged;
		public boolean voted;
		public boolean open;
		public Boolean proposedNether;
		public Boolean proposedEnd;
		public long elapsedTicks;
		public long homeDistance;
		public List<String> members = new ArrayList<>();
		public List<Person> people = new ArrayList<>();

		/**
		 * Returns all defaults: status NONE, phase HOME and open false.
		 */
		public static View finished() {
			return new View();
		}
	}

	public record Person(UUID id, String name, boolean online, boolean leader, boolean ready, String phase) {
	}

	public record Online(UUID id, String name, boolean invited) {
	}
}
