/*
 * Checks safety rules during a trip through HostSession: dimension rules that take effect only
 * once no member would be caught by them, respawn at the expedition anchor or a bed, finishing an
 * interrupted phase switch on login, the vault kept in player data, operator tools, elapsed time
 * counted only while the player is online, suspension when storage breaks, and refusing to end a
 * trip with items carried. Players set up trips with depart, and results are read from state,
 * info, chat and disconnect lines.
 */
package de.ixrerio.farbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.players.NameAndId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafetyJobsTest {
	@TempDir
	Path folder;

	/**
	 * Reads netherBlocked from the last state the named player received.
	 */
	private static boolean nether(final HostSession host, final String name) {
		return host.state(name).get("netherBlocked").getAsBoolean();
	}

	@Test
	void dimensionRulesDuringATrip() {
		try (var host = new HostSession(this.folder)) {
			// Ada leads bob on a trip, then proposes blocking the nether; cy joins but never
			// becomes a member.
			host.run("join bob", "join cy", "join ada", "ada /farbound", "ada send configure countdown 0", "wait 100",
					"ada send invite bob", "bob send accept", "wait 100", "ada send ready", "bob send ready", "wait 100",
					"ada send launch", "tick 10", "wait 100", "ada send configure nether blocked");
			assertTrue(host.state("bob").get("proposedNether").getAsBoolean());
			assertFalse(nether(host, "bob"));
			// Bob is in the nether when he votes, so the rule waits until he is back in the
			// overworld and only then applies.
			host.run("bob portal the_nether", "bob send vote", "tick 20");
			assertFalse(nether(host, "bob"));
			host.run("bob tp 0 65 0 overworld", "tick 20");
			assertTrue(nether(host, "bob"));
			// With the nether blocked, bob stays in the overworld even by teleport, while cy, not
			// a member, reaches the nether.
			host.run("bob portal the_nether", "bob tp 0 65 0 the_nether", "cy portal the_nether");
			assertEquals("level minecraft:overworld", host.info("bob", "level"));
			assertEquals("level minecraft:the_nether", host.info("cy", "level"));
		}
	}

	@Test
	void respawnDuringATrip() {
		try (var host = new HostSession(this.folder)) {
			host.depart("eve");
			final var start = host.info("eve", "position");
			final var at = start.split(" ");
			final int x = (int) Math.floor(Double.parseDouble(at[1])), z = (int) Math.floor(Double.parseDouble(at[3]));
			// A spawn point without a bed is ignored, so the respawn returns eve to her start
			// position.
			host.run("eve spawnpoint " + (x + 5) + " 65 " + z, "eve kill", "eve respawn");
			assertEquals(start, host.info("eve", "position"));
			host.run("block overworld " + (x + 5) + " 65 " + z + " minecraft:red_bed", "eve kill", "eve respawn");
			// With a bed at the spawn point, she respawns on it at x + 5.5, 66, z + 0.5.
			assertEquals("position " + (x + 5.5) + " 66 " + (z + .5) + " rotation 0 0", host.info("eve", "position"));
			// Lava every 3 blocks within 13 of the anchor leaves no safe spot, so respawning
			// disconnects her.
			for (int dx = -13; dx <= 13; dx += 3) {
				for (int dz = -13; dz <= 13; dz += 3) {
					host.run("block overworld " + (x + dx) + " 65 " + (z + dz) + " minecraft:lava");
				}
			}
			assertTrue(host.run("eve kill", "eve respawn").contains(
					"[disconnect eve] Farbound: Expedition anchor is unsafe. An operator must secure the area before respawning."));
		}
	}

	@Test
	void loginRefusesConflictsAndCompletesSwitches() throws IOException {
		try (var host = new HostSession(this.folder)) {
			host.depart("finn");
		}
		final var file = this.folder.resolve("world/farbound/expedition.json");
		// Editing the saved phase to PAUSING mimics a server stopped mid-switch; the next join
		// completes it, moving finn to 0.5 65 0.5 and recording PAUSED in his vault.
		Files.writeString(file, Files.readString(file).replace("\"phase\": \"ACTIVE\"", "\"phase\": \"PAUSING\""));
		try (var host = new HostSession(this.folder)) {
			host.run("join finn");
			assertEquals("position 0.5 65 0.5 rotation 0 0", host.info("finn", "position"));
			assertTrue(host.info("finn", "FarboundVault").contains("phase:\"PAUSED\""));
		}
		// Without the expedition file the vault no longer matches any expedition, so login is
		// refused.
		Files.delete(file);
		try (var host = new HostSession(this.folder)) {
			assertTrue(host.run("join finn")
					.contains("[disconnect finn] Farbound: Profile reconciliation required. Contact the server operator."));
		}
	}

	@Test
	void vaultKeptInSavedDataAndOverRespawn() {
		try (var host = new HostSession(this.folder)) {
			host.depart("gus");
			final var vault = host.info("gus", "FarboundVault");
			assertTrue(vault.contains("phase:\"ACTIVE\""));
			// The vault line must be identical after leaving, rejoining and dying, so none of
			// these reset it.
			host.run("leave gus", "join gus");
			assertEquals(vault, host.info("gus", "FarboundVault"));
			host.run("gus kill", "gus respawn");
			assertEquals(vault, host.info("gus", "FarboundVault"));
		}
	}

	@Test
	void operatorTools() {
		try (var host = new HostSession(this.folder)) {
			final var jo = NameAndId.offline("jo").id().toString();
			host.run("join ivy", "op ivy", "join jo", "jo /farbound", "ivy /farbound");
			// The admin info ends with the status and each member's id and phase; jo opened the
			// DRAFT, so it lists jo at HOME.
			assertTrue(host.state("ivy").get("adminInfo").getAsString().endsWith(" · DRAFT · [" + jo + ":HOME]"));
			host.run("ivy send admin_discard");
			assertTrue(Files.exists(this.folder.resolve("world/farbound/history")));
			assertEquals("No open expedition.", host.state("ivy").get("adminInfo").getAsString());
			host.depart("kai");
			// admin_force sets the nether rule directly, and kai's state shows it blocked.
			host.run("ivy /farbound", "wait 100", "ivy send admin_force nether blocked");
			assertTrue(nether(host, "kai"));
			assertTrue(host.run("wait 100", "ivy send admin_retry " + NameAndId.offline("kai").id())
					.contains("[chat kai] [Farbound] Your expedition continues. /farbound"));
		}
	}

	@Test
	void everyTick() throws IOException {
		try (var host = new HostSession(this.folder)) {
			host.depart("lee");
			host.run("lee /farbound");
			final var before = host.state("lee").get("elapsedTicks").getAsLong();
			host.run("tick 40", "lee /farbound");
			// Running the tick command 40 times adds exactly 40 to elapsedTicks.
			assertEquals(before + 40, host.state("lee").get("elapsedTicks").getAsLong());
			// The 40 ticks run while lee is offline are not counted.
			host.run("leave lee", "tick 40", "join lee", "lee /farbound");
			assertEquals(before + 40, host.state("lee").get("elapsedTicks").getAsLong());
			final var data = host.world.resolve("farbound");
			try (var files = Files.list(data)) {
				for (final var file : files.toList()) {
					Files.delete(file);
				}
			}
			// An empty file replaces the data folder, so later writes fail and within 200 ticks
			// lee is disconnected with a storage error.
			Files.delete(data);
			Files.writeString(data, "");
			assertTrue(host.run("tick 200").contains("[disconnect lee] Farbound: Expedition suspended due to a storage error."));
		}
	}

	@Test
	void vaultRules() throws IOException {
		try (var host = new HostSession(this.folder)) {
			host.depart("max");
			final var file = host.world.resolve("playerdata/" + NameAndId.offline("max").id() + ".dat");
			// The vault printed by info must match the compound saved under PlayerVault.KEY in the
			// player's .dat file.
			assertEquals("FarboundVault " + NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound(PlayerVault.KEY).orElseThrow(),
					host.info("max", "FarboundVault"));
			final var refused = "[chat max] [Farbound] Empty your inventory and expedition ender chest into ordinary chests first.";
			// Ending is refused both with dirt in the inventory and, after clearing it, with dirt
			// in the ender chest; the phase stays ACTIVE.
			assertTrue(host.run("max give minecraft:dirt", "wait 100", "max send end").contains(refused));
			assertTrue(host.run("max clear", "max ender minecraft:dirt", "wait 100", "max send end").contains(refused));
			assertEquals("ACTIVE", host.state("max").get("phase").getAsString());
		}
	}
}
