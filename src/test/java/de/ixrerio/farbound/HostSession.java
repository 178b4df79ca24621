package de.ixrerio.farbound;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.host.Console;
import net.minecraft.host.Output;
import net.minecraft.server.MinecraftServer;

/**
 * Starts the host on a world folder as its console does (the agent has applied the mixins, the host
 * calls the entrypoints) and keeps every line the players would see.
 */
final class HostSession implements AutoCloseable {
	final Path world;
	final List<String> lines = new ArrayList<>();
	private final Console console;

	HostSession(final Path folder, final String... options) {
		this.world = folder.resolve("world");
		Output.setSink(this.lines::add);
		final var args = new ArrayList<>(List.of(this.world.toString()));
		args.addAll(List.of(options));
		this.console = new Console(args.toArray(String[]::new));
	}

	/** Runs console lines and returns what they printed. */
	List<String> run(final String... commands) {
		final var from = this.lines.size();
		for (final var command : commands) {
			this.console.execute(command);
		}
		return List.copyOf(this.lines.subList(from, this.lines.size()));
	}

	MinecraftServer server() {
		return this.console.server();
	}

	/** The last state the player's client received. */
	JsonObject state(final String name) {
		for (int i = this.lines.size() - 1; i >= 0; i--) {
			if (this.lines.get(i).startsWith("[state " + name + "] ")) {
				return JsonParser.parseString(this.lines.get(i).substring(name.length() + 9)).getAsJsonObject();
			}
		}
		throw new AssertionError("No state for " + name);
	}

	/** One line of the player's info, without its prefix, for example info("alice", "inventory"). */
	String info(final String name, final String key) {
		return this.run(name + " info").stream().filter(line -> line.startsWith("[info " + name + "] " + key))
				.findFirst().orElseThrow().substring(name.length() + 8);
	}

	/** Opens a DRAFT led by the first player, with no countdown, and departs with everyone joined. */
	void depart(final String leader) {
		this.run("join " + leader, leader + " /farbound");
		this.launch(leader);
	}

	/** Sets no countdown on the leader's open DRAFT, readies and departs. */
	void launch(final String leader) {
		this.run("wait 100", leader + " send configure countdown 0", "wait 100", leader + " send ready", "wait 100",
				leader + " send launch", "tick 10");
	}

	@Override
	public void close() {
		this.console.close();
		Output.setSink(null);
	}
}
