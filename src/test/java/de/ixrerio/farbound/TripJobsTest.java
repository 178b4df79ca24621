/*
 * Runs scripted two-player sessions through HostSession to check expedition jobs end to end:
 * launch, cancelling a countdown, finishing, emergency return and pause/resume. Each test opens a
 * session on its own temp folder and calls depart so alice leads and bob joins. It then sends more
 * script lines and checks the returned output lines, alice's JSON state and per-player info
 * strings. DIAMONDS matches the 3 diamonds depart gives alice, so the two must change together.
 */
package de.ixrerio.farbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TripJobsTest {
	/**
	 * Checked with startsWith, since the position info line carries more words after these
	 * coordinates.
	 */
	private static final String HOME = "position 0.5 65 0.5";
	/**
	 * Expected inventory line when alice holds exactly the 3 diamonds depart gave her.
	 */
	private static final String DIAMONDS = "inventory selected 0 0=3 minecraft:diamond";

	/**
	 * JUnit gives each test method a fresh folder, so no saved files carry over between tests.
	 */
	@TempDir
	Path folder;

	/** alice (3 diamonds, 5 levels) leads, bob joins; setup lines; both ready; launch. Waits: 80 ms throttle. */
	private static void depart(final HostSession host, final String... setup) {
		// countdown 0 is the default here; cancelStart passes countdown 5 as setup, which runs
		// later and so overrides it.
		host.run("join alice", "join bob", "alice give minecraft:diamond 3", "alice xp 5", "alice /farbound", "wait 100",
				"alice send configure countdown 0", "wait 100", "alice send invite bob", "bob send accept", "wait 100");
		// Setup runs after bob has accepted and before anyone is ready, so configure lines sent
		// here take effect for the launch.
		host.run(setup);
		host.run("wait 100", "alice send ready", "bob send ready", "wait 100", "alice send launch", "wait 100");
	}

	/**
	 * Every test makes alice the leader, so her state holds the party status.
	 */
	private static String status(final HostSession host) {
		return host.state("alice").get("status").getAsString();
	}

	/**
	 * The position line reads "position x y z": word 1 is x and word 3 is z, and y is skipped.
	 */
	private static double[] at(final HostSession host, final String name) {
		final var w = host.info(name, "position").split(" ");
		return new double[] {Double.parseDouble(w[1]), Double.parseDouble(w[3])};
	}

	@Test
	void launch() {
		try (var host = new HostSession(this.folder)) {
			depart(host);
			// The search ticket appears one tick after launch; three ticks later no ticket is left
			// and the status is ACTIVE.
			assertTrue(host.run("tick", "tickets").stream().anyMatch(l -> l.contains("farbound:search")));
			assertEquals("SEARCHING", status(host));
			assertTrue(host.run("tick 3", "tickets").contains("[tickets] none"));
			assertEquals("ACTIVE", status(host));
			assertEquals("inventory selected 0 empty", host.info("alice", "inventory"));
			assertTrue(host.info("alice", "xp").startsWith("xp level 0 "));
			assertTrue(host.info("alice", "FarboundVault").contains("minecraft:diamond\",count:3"));
			assertNotEquals(host.info("alice", "position"), host.info("bob", "position"));
			for (final var name : new String[] {"alice", "bob"}) {
				final var p = at(host, name);
				// The distance from the origin must fall between 9990 and 11010 blocks, e.g.
				// x=7000, z=7200 gives about 10042.
				final var d = Math.hypot(p[0], p[1]);
				assertTrue(d > 9990 && d < 11010, name + " " + d);
				// Respawn is expected at the floored landing block at y 65, e.g. x=-7000.4 gives
				// -7001.
				assertEquals("respawn minecraft:overworld " + (int) Math.floor(p[0]) + ", 65, " + (int) Math.floor(p[1])
						+ " forced", host.info(name, "respawn"));
				assertTrue(host.info(name, "FarboundVault").contains("phase:\"ACTIVE\""));
			}
		}
	}

	@Test
	void cancelStart() throws Exception {
		try (var host = new HostSession(this.folder)) {
			depart(host, "alice send configure countdown 5");
			// With countdown 5 the launch waits, so a cancel one tick later returns to DRAFT and
			// leaves no ticket.
			assertTrue(host.run("tick", "alice send cancel", "tickets").contains("[tickets] none"));
			assertEquals("DRAFT", status(host));
			final var relaunch = new String[] {"wait 100", "alice send ready", "bob send ready", "wait 100",
					"alice send launch", "tick 3"};
			host.run(relaunch);
			assertEquals("COUNTDOWN", status(host));
			// bob leaving during the countdown drops the party back to DRAFT; bob must rejoin and
			// open /farbound before the relaunch.
			assertTrue(host.run("leave bob", "tick")
					.contains("[chat alice] [Farbound] All participants must be online and ready."));
			assertEquals("DRAFT", status(host));
			host.run("join bob", "bob /farbound");
			host.run(relaunch);
			// Reads the saved target so lava can be placed on its floored block, which makes the
			// next check report a changed destination.
			final var target = JsonParser.parseString(Files.readString(host.world.resolve("farbound/expedition.json")))
					.getAsJsonObject().getAsJsonObject("expedition").getAsJsonObject("target");
			host.run("block overworld " + (int) Math.floor(target.get("x").getAsDouble()) + " " + target.get("y").getAsInt()
					+ " " + (int) Math.floor(target.get("z").getAsDouble()) + " minecraft:lava");
			assertTrue(host.run("tick 100").contains("[chat alice] [Farbound] The destination changed. Search again before departing."));
			assertEquals("DRAFT", status(host));
		}
	}

	@Test
	void finish() {
		try (var host = new HostSession(this.folder)) {
			depart(host, "alice send configure mode homeward");
			// The first end is refused because alice is away from home, and the next because she
			// holds a stick.
			host.run("tick 5", "alice send end");
			assertTrue(host.state("alice").get("notice").getAsString().startsWith("Reach your departure area"));
			host.run("alice tp 0 65 0", "alice give minecraft:stick", "wait 100", "alice send end");
			assertTrue(host.state("alice").get("notice").getAsString().startsWith("Empty your inventory"));
			host.run("alice clear", "wait 100", "alice send end", "wait 100", "alice send end");
			assertEquals(DIAMONDS, host.info("alice", "inventory"));
			assertTrue(host.info("alice", "xp").startsWith("xp level 5 "));
			// No history entry exists until bob also ends, and then exactly one is written.
			final var history = host.world.resolve("farbound/history");
			assertFalse(Files.exists(history));
			host.run("bob tp 0 65 0", "bob send end");
			assertEquals(1, history.toFile().list().length);
			assertTrue(host.run("alice /farbound").stream().anyMatch(l -> l.contains("] [Farbound] Please wait")));
		}
	}

	@Test
	void emergencyReturnAndAbandonPaused() {
		try (var host = new HostSession(this.folder)) {
			depart(host, "alice send configure mode homeward");
			// bob aborts alone: he lands at HOME with a FINISHED vault while alice stays out.
			host.run("tick 5", "bob send abort");
			assertTrue(host.info("bob", "position").startsWith(HOME));
			assertTrue(host.info("bob", "FarboundVault").contains("phase:\"FINISHED\""));
			// Even after pausing with a stick, alice's abort leaves only the diamonds and sets the
			// party status to NONE.
			host.run("alice give minecraft:stick", "alice send pause", "wait 100", "alice send abort");
			assertEquals(DIAMONDS, host.info("alice", "inventory"));
			assertTrue(host.info("alice", "FarboundVault").contains("phase:\"FINISHED\""));
			assertEquals("NONE", status(host));
		}
	}

	@Test
	void pauseAndResume() {
		try (var host = new HostSession(this.folder)) {
			depart(host, "bob send configure xp keep");
			// bob chose xp keep, so his pause is refused with this notice, while alice's pause
			// below is accepted.
			host.run("tick 5", "bob send pause");
			assertEquals("Pause requires Store at home inventory and stored XP.", host.state("bob").get("notice").getAsString());
			// alice's trip position, which resume must restore exactly.
			final var away = host.info("alice", "position");
			host.run("alice give minecraft:stick", "alice send pause");
			assertTrue(host.info("alice", "position").startsWith(HOME));
			assertEquals(DIAMONDS, host.info("alice", "inventory"));
			assertTrue(host.info("alice", "xp").startsWith("xp level 5 "));
			assertEquals("PAUSED", host.state("alice").get("phase").getAsString());
			host.run("wait 100", "alice send resume");
			assertEquals(away, host.info("alice", "position"));
			// Resume gives back only the stick she held when pausing; the diamonds stay out of the
			// trip inventory.
			assertEquals("inventory selected 0 0=1 minecraft:stick", host.info("alice", "inventory"));
			assertEquals("ACTIVE", host.state("alice").get("phase").getAsString());
		}
	}
}
