/*
 * Mod entry point that registers the search ticket type, the network payloads and the /farbound
 * command, then ties one ExpeditionService instance to the server lifecycle. The service exists
 * from server start until the server has stopped, and tick, stop and join events reach it only
 * while it exists.
 */
package de.ixrerio.farbound;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.TicketType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Farbound implements ModInitializer {
	public static final Logger LOG = LoggerFactory.getLogger("farbound");
	public static ExpeditionService service;
	public static final TicketType SEARCH_TICKET = new TicketType(2400L, 2);

	@Override
	public void onInitialize() {
		Registry.register(BuiltInRegistries.TICKET_TYPE, Identifier.fromNamespaceAndPath("farbound", "search"), SEARCH_TICKET);
		FarboundNetwork.register();
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> FarboundCommands.register(dispatcher));
		ServerLifecycleEvents.SERVER_STARTING.register(server -> service = new ExpeditionService(server));
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			if (service != null) {
				service.tick();
			}
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			if (service != null) {
				service.close();
			}
		});
		// Cleared after stop so that tick and join handlers ignore events until the next start.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> service = null);
		ServerPlayerEvents.JOIN.register(player -> {
			if (service != null) {
				service.joined(player);
			}
		});
		// When a player is copied into a new player object, the vault data is copied onto the new
		// one so it is not lost with the old instance.
		ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> ((VaultCarrier) newPlayer)
				.farbound$vault(PlayerVault.data(oldPlayer).copy()));
	}
}
