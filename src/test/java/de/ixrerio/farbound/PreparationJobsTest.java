/*
 * Covers the preparation phase on a running host: writing the default config, reloading a saved
 * expedition, who may open or lead an expedition, leader-only and per-member settings with
 * revision checks, invitations under cooldown and member limits, ready toggling, leaving, aborting
 * with archiving, and checking actions that arrive over the network. Config and expedition files
 * are written under world/farbound before HostSession starts the server, and results are read from
 * the state and chat lines players receive. Revision-sensitive actions need a preceding "wait 100"
 * so the client has the newest revision when it sends them.
 */
package de.ixrerio.farbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreparationJobsTest {
	@TempDir
	Path folder;

	/**
	 * Builds the name-based UUID from "OfflinePlayer:" plus the name, the id an offline-mode
	 * server gives that player, so config and cooldown files can name players before they join.
	 */
	private static String id(final String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** Writes a file under world/farbound before the server starts. */
	private Path write(final String file, final String json) throws IOException {
		// The path sits inside the world folder that HostSession later opens, so the server reads
		// these files on startup.
		final var path = this.folder.resolve("world/farbound/" + file);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, json);
	}

	private static JsonObject read(final Path file) throws IOException {
		return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
	}

	/**
	 * Matches the whole chat line, so the message text must be exact.
	 */
	private static boolean said(final List<String> lines, final String name, final String text) {
		return lines.contains("[chat " + name + "] [Farbound] " + text);
	}

	@Test
	void startAndStop() throws IOException {
		final var data = this.folder.resolve("world/farbound");
		try (var host = new HostSession(this.folder)) {
			// Starting the server writes config.json with defaults: schema 2, maxDistance
			// 1,000,000 and maxMembers 8.
			final var config = read(data.resolve("config.json"));
			assertEquals(2, config.get("schema").getAsInt());
			assertEquals(1_000_000, config.get("maxDistance").getAsInt());
			assertEquals(8, config.get("maxMembers").getAsInt());
			host.run("join alice", "alice /farbound", "wait 100", "alice send configure distance 50000");
			// The file is deleted while the expedition is live, so its later presence shows that
			// "stop" writes it again on shutdown.
			Files.delete(data.resolve("expedition.json"));
			host.run("stop");
		}
		// Each pass starts a new server on the saved file, rewritten to claim one of the in-flight
		// statuses with a target.
		for (final var status : List.of("SEARCHING", "COUNTDOWN", "STARTING")) {
			final var saved = read(data.resolve("expedition.json"));
			final var expedition = saved.getAsJsonObject("expedition");
			expedition.addProperty("status", status);
			expedition.add("target", JsonParser.parseString("{\"dimension\":\"minecraft:overworld\",\"x\":10000.5,\"y\":65,\"z\":0.5}"));
			Files.writeString(data.resolve("expedition.json"), saved.toString());
			try (var host = new HostSession(this.folder)) {
				host.run("join alice", "alice /farbound", "stop");
				// A loaded STARTING expedition comes back ACTIVE, while SEARCHING and COUNTDOWN
				// fall back to DRAFT; in every case the distance of 50,000 set before shutdown
				// survives.
				assertEquals(status.equals("STARTING") ? "ACTIVE" : "DRAFT", host.state("alice").get("status").getAsString());
				assertEquals(50_000, host.state("alice").get("distance").getAsInt());
			}
		}
	}

	@Test
	void openLeadsADraftOrIsRefused() throws IOException {
		// Only alice and bob appear in allowedPlayers, so eve is refused while bob gets as far as
		// the eligibility checks.
		this.write("config.json", "{\"schema\":2,\"allowedPlayers\":[\"" + id("alice") + "\",\"" + id("bob") + "\"]}");
		try (var host = new HostSession(this.folder)) {
			assertTrue(said(host.run("join eve", "eve /farbound"), "eve", "The server operator has not enabled new expeditions for you."));
			final var ineligible = "Start or finish alive in Survival, out of combat, awake and without a vehicle.";
			// Creative mode, and then a hurt player in survival, both produce the same
			// ineligibility message.
			assertTrue(said(host.run("join bob", "bob gamemode creative", "bob /farbound"), "bob", ineligible));
			assertTrue(said(host.run("bob gamemode survival", "bob hurt", "bob /farbound"), "bob", ineligible));
			host.run("join alice", "alice /farbound");
			assertEquals("DRAFT", host.state("alice").get("status").getAsString());
			assertTrue(host.state("alice").get("leader").getAsBoolean());
			// Once alice holds a DRAFT, eve's attempt reports the expedition already open instead
			// of the permission refusal she got first.
			assertTrue(host.run("eve /farbound").get(0).startsWith("[chat eve] [Farbound] Another expedition is already open (DRAFT)."));
		}
		// The singleplayer run names owner; after bob opens and leaves, owner's /farbound leaves
		// owner leading.
		try (var host = new HostSession(this.folder.resolve("sp"), "--singleplayer", "owner")) {
			host.run("join bob", "bob /farbound", "leave bob", "join owner", "owner /farbound");
			assertTrue(host.state("owner").get("leader").getAsBoolean());
		}
	}

	@Test
	void configureSettings() throws IOException {
		// Limiting maxDistance to 50000 makes the 100000 preset exceed server limits.
		this.write("config.json", "{\"schema\":2,\"maxDistance\":50000}");
		try (var host = new HostSession(this.folder)) {
			host.run("join alice", "join bob", "alice /farbound", "wait 100", "alice send invite bob", "wait 100", "bob send accept",
					"wait 100", "alice send ready", "wait 100");
			// The revision is read after alice is ready, so the two accepted changes below can be
			// counted from it.
			final var revision = host.state("alice").get("revision").getAsInt();
			assertTrue(said(host.run("alice send configure distance 100000"), "alice", "Distance exceeds server limits. Presets: 10000, 50000, 100000 or 1000000."));
			assertTrue(said(host.run("wait 100", "bob send configure distance 50000"), "bob", "Only the expedition leader can change this setting."));
			// Distance is leader-only, but inventory is a member's own choice, so bob may set KEEP
			// for himself.
			host.run("wait 100", "alice send configure distance 50000", "wait 100", "bob send configure inventory KEEP");
			assertEquals(50_000, host.state("alice").get("distance").getAsInt());
			assertEquals("KEEP", host.state("bob").get("inventory").getAsString());
			// Exactly the two accepted changes raise the revision: 50000 for alice and KEEP for
			// bob. A change also clears alice's ready flag.
			assertEquals(revision + 2, host.state("alice").get("revision").getAsInt());
			assertFalse(host.state("alice").get("ready").getAsBoolean());
			// Sending with the revision read before those changes is refused as out of date, and
			// the countdown stays at 10.
			assertTrue(said(host.run("wait 100", "alice sendrev " + revision + " configure countdown 0"), "alice", "This view is out of date. Please review the current settings."));
			assertEquals(10, host.state("alice").get("countdown").getAsInt());
		}
	}

	@Test
	void inviteAndAccept() throws IOException {
		this.write("config.json", "{\"schema\":2,\"maxMembers\":2}");
		// The cooldown for carol ends 600,000 ms, ten minutes, after now, so her accept is refused
		// with a wait message.
		this.write("expedition.json", "{\"schema\":1,\"cooldowns\":{\"" + id("carol") + "\":" + (System.currentTimeMillis() + 600_000) + "}}");
		try (var host = new HostSession(this.folder)) {
			host.run("join alice", "join bob", "join carol", "join dave", "alice /farbound", "wait 100", "alice send invite carol", "wait 100");
			assertTrue(host.run("carol send accept").get(0).startsWith("[chat carol] [Farbound] Please wait "));
			// With maxMembers 2, bob's accept fills the expedition, so dave's later accept fails
			// on the participant limit.
			host.run("alice send invite bob", "wait 100", "alice send invite dave", "bob send accept");
			assertEquals(2, host.state("alice").getAsJsonArray("people").size());
			assertEquals("HOME", host.state("bob").get("phase").getAsString());
			assertTrue(said(host.run("dave /farbound", "dave send accept"), "dave", "Participant limit reached."));
		}
	}

	@Test
	void readyToggles() {
		try (var host = new HostSession(this.folder)) {
			// Two ready actions in a row flip the flag on and off.
			host.run("join alice", "alice /farbound", "wait 100", "alice send ready");
			assertTrue(host.state("alice").get("ready").getAsBoolean());
			host.run("wait 100", "alice send ready");
			assertFalse(host.state("alice").get("ready").getAsBoolean());
		}
	}

	@Test
	void leaveOrAbortThePreparation() throws IOException {
		try (var host = new HostSession(this.folder)) {
			host.run("join alice", "join bob", "alice /farbound", "wait 100", "alice send invite bob", "wait 100", "bob send accept",
					"wait 100", "bob send leave");
			assertEquals("NONE", host.state("bob").get("status").getAsString());
			assertEquals(1, host.state("alice").getAsJsonArray("people").size());
			// Aborting frees the expedition slot and writes exactly one file to the history
			// folder.
			host.run("alice send abort");
			assertFalse(host.state("alice").get("occupied").getAsBoolean());
			try (var archived = Files.list(this.folder.resolve("world/farbound/history"))) {
				assertEquals(1, archived.count());
			}
		}
	}

	@Test
	void actionsFromTheNetworkAreChecked() {
		try (var host = new HostSession(this.folder)) {
			host.run("join alice", "alice /farbound", "wait 100");
			// A revision of -1 is refused as invalid rather than treated as out of date.
			assertTrue(said(host.run("alice sendrev -1 configure countdown 0"), "alice", "Invalid menu revision."));
			// Both are sent without a wait in between; only the first takes effect, so the
			// countdown stays at 5.
			host.run("alice send configure countdown 5", "alice send configure countdown 15");
			assertEquals(5, host.state("alice").get("countdown").getAsInt());
			// A 33-character action fails to decode as a farbound:action payload, and the client
			// is disconnected with a protocol error.
			assertTrue(host.run("wait 100", "alice send " + "x".repeat(33))
					.contains("[disconnect alice] Network protocol error: failed to decode payload farbound:action"));
		}
	}
}
