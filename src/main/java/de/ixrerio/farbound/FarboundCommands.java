/*
 * Registers /farbound, which opens the dashboard for players whose client can receive the state
 * payload and otherwise tells them how to get it.
 */
package de.ixrerio.farbound;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class FarboundCommands {
	private FarboundCommands() {
	}

	public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("farbound")
				.executes(context -> {
					final var source = context.getSource();
					final var player = source.getPlayerOrException();
					if (!ServerPlayNetworking.canSend(player, FarboundNetwork.State.TYPE)) {
						ExpeditionService.message(player, "Install Farbound on this client to open the dashboard with /farbound.");
						return 0;
					}
					if (Farbound.service != null) {
						// Revision -1 is passed straight to the service, while the network
						// receiver refuses negative revisions coming from clients.
						Farbound.service.handle(player, "open", "", -1);
					}
					return 1;
				}));
	}
}
