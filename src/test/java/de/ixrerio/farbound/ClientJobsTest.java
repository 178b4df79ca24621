/*
 * Drives the client dashboard through HostSession console commands and checks the printed screen,
 * sound, chat and state lines. Alice joins as the local client on a 1040x780 GUI, so
 * FarboundUiLayout.fit gives scale 1 with left and top 0, and every click coordinate is a layout
 * coordinate. Most tests start from open(), which leaves the dashboard showing. The helpers read
 * the newest lines: screen() gives the last screen line, and is() reads one flag from the last
 * state alice received. Client preferences and FarboundClient.hud and view are static, so tests
 * read their values before acting instead of assuming defaults.
 */
package de.ixrerio.farbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixrerio.farbound.client.FarboundClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client jobs, played by alice as the local client on a 1040x780 GUI (layout units = pixels). */
class ClientJobsTest {
	/**
	 * JUnit gives each test a fresh directory, and HostSession builds its world folder inside it.
	 */
	@TempDir
	Path folder;

	/**
	 * Joins alice as the local client and opens the dashboard with /farbound, so each test starts
	 * on FarboundScreen with a DRAFT she leads.
	 */
	private HostSession open() {
		final var host = new HostSession(this.folder, "--gui", "1040x780");
		host.run("join alice local", "alice /farbound", "wait 100");
		return host;
	}

	/**
	 * Picks the newest line starting with "[screen]"; reduce keeps the later of each pair.
	 * orElseThrow fails the test if no screen line was ever printed.
	 */
	private static String screen(final HostSession host) {
		return host.lines.stream().filter(line -> line.startsWith("[screen]")).reduce((a, b) -> b).orElseThrow();
	}

	/**
	 * Reads from the last state line for alice, so a value sent after an action only shows once
	 * its state line has been printed.
	 */
	private static boolean is(final HostSession host, final String key) {
		return host.state("alice").get(key).getAsBoolean();
	}

	@Test
	void receivingStates() {
		// Job 20: opened when asked, refreshed while open, closed by the countdown; tick and arrival sounds.
		try (var host = open()) {
			assertEquals("[screen] FarboundScreen", screen(host));
			// The open screen is refreshed: its home-rule switch now sends the opposite of the new value.
			host.run("alice send configure mode homeward", "wait 100", "click 230 160");
			assertFalse(is(host, "homeward"));
			// With a countdown of 5 and the tick command run 200 times, the countdown finishes
			// inside this run; its printed lines must include the screen closing and both sounds.
			final var out = String.join("\n", host.run("wait 100", "alice send configure countdown 5", "wait 100",
					"alice send ready", "wait 100", "alice send launch", "tick 200"));
			assertTrue(out.contains("[screen] none"), out);
			assertTrue(out.contains("[sound] minecraft:block.note_block.hat 1.3"), out);
			assertTrue(out.contains("[sound] minecraft:entity.enderman.teleport 1.0 0.35"), out);
			assertEquals("ACTIVE", host.state("alice").get("status").getAsString());
			assertEquals("[screen] none", screen(host));
		}
	}

	@Test
	void dashboard() throws Exception {
		// Job 21: a selector row sends its setting, timer and opacity are saved, Escape closes.
		try (var host = open()) {
			// The first click opens the distance selector and the second click picks a row in it,
			// which sends distance 50000.
			host.run("click 300 220", "click 300 300");
			assertEquals(50000, host.state("alice").get("distance").getAsInt());
			host.launch("alice");
			// Only the local client writes this preferences file, so deleting it before a click
			// proves that click saved it again.
			final var prefs = FabricLoader.getInstance().getConfigDir().resolve("farbound-client.json");
			// Read before the click because the stored value is expected to flip to its negation.
			final var hud = FarboundClient.hud;
			Files.deleteIfExists(prefs);
			// The first click toggles the timer and causes a save, so "hud" must equal the
			// negation of the value read above.
			host.run("alice /farbound", "click 700 574");
			assertTrue(Files.readString(prefs).contains("\"hud\":" + !hud));
			Files.deleteIfExists(prefs);
			host.run("click 900 574", "click 900 600");
			assertTrue(Files.readString(prefs).contains("\"opacity\":135"));
			assertTrue(host.run("key escape").contains("[screen] none"));
		}
	}

	/**
	 * Compares the pixel at 12,20 in screenshots taken before and after toggling the timer.
	 * FarboundClient.hud after the toggle decides which screenshot shows the timer box, so the
	 * test holds whichever way the setting started.
	 */
	@Test
	void hud() throws Exception {
		// Job 22: the expedition timer box at 12,12 appears only with the timer on.
		try (var host = open()) {
			host.launch("alice");
			final var a = this.folder.resolve("a.png");
			final var b = this.folder.resolve("b.png");
			host.run("screenshot " + a, "alice /farbound", "click 700 574", "key escape", "screenshot " + b);
			final var on = ImageIO.read((FarboundClient.hud ? b : a).toFile()).getRGB(12, 20);
			final var off = ImageIO.read((FarboundClient.hud ? a : b).toFile()).getRGB(12, 20);
			assertEquals(0xFF52DDF5, on);
			assertNotEquals(on, off);
		}
	}

	@Test
	void leavingClearsTheView() {
		// Job 23.
		try (var host = open()) {
			host.launch("alice");
			host.run("leave alice");
			assertEquals("NONE", FarboundClient.view.status);
		}
	}

	@Test
	void twoStepStart() {
		try (var host = open()) {
			// With countdown 0, the click at 889,739 followed by the click at 399,545 sets ready,
			// and the next tick moves the expedition to SEARCHING.
			host.run("alice send configure countdown 0", "wait 100", "click 889 739", "click 399 545");
			assertTrue(is(host, "ready"));
			host.run("wait 200", "tick");
			assertEquals("SEARCHING", host.state("alice").get("status").getAsString());
			// Dropped on a notice: ready stays set, no launch follows.
			host.run("wait 100", "alice send cancel", "wait 100", "click 889 739", "click 399 545", "wait 100",
					"alice send configure bogus x", "wait 200", "tick", "click 716 545");
			assertTrue(is(host, "ready"));
			assertEquals("DRAFT", host.state("alice").get("status").getAsString());
			// Dropped on a new revision, even once ready again.
			host.run("wait 100", "alice send configure countdown 5", "wait 100", "click 889 739", "click 399 545",
					"wait 100", "alice send configure countdown 0", "wait 100", "alice send ready", "wait 200", "tick");
			assertTrue(is(host, "ready"));
			assertEquals("DRAFT", host.state("alice").get("status").getAsString());
		}
	}

	@Test
	void dropdownByMouseAndKeys() {
		try (var host = open()) {
			// Escape on an open menu closes the menu only; a click outside it only closes it too.
			host.run("key tab", "key tab", "key tab", "key enter", "key escape", "key enter", "click 100 100",
					"key enter", "key down", "key enter");
			assertEquals(50000, host.state("alice").get("distance").getAsInt());
			assertEquals("[screen] FarboundScreen", screen(host));
		}
	}

	@Test
	void noticeUntilAcknowledged() {
		try (var host = open()) {
			// Once a notice is showing, the click on the home-rule switch at 230,160 sends
			// nothing, so homeward stays false.
			host.run("alice send configure bogus x", "tick 40", "wait 100", "click 230 160");
			assertFalse(is(host, "homeward"));
			// After 716,545 acknowledges the notice, the same switch click takes effect.
			host.run("click 716 545", "tick 40", "click 230 160");
			assertTrue(is(host, "homeward"));
		}
	}

	@Test
	void recoveryPaging() {
		// Server tools, Recover online participant: four per page, Previous stays disabled on the first.
		try (var host = new HostSession(this.folder, "--gui", "1040x780")) {
			// Together with alice these make five participants, so with four per page eve is the
			// only entry on the second page.
			final var members = List.of("bob", "cy", "dan", "eve");
			host.run("op alice", "join alice local", "alice /farbound", "wait 100", "alice send configure countdown 0");
			for (final var name : members) {
				host.run("join " + name, "wait 100", "alice send invite " + name, name + " /farbound", name + " send accept");
			}
			for (final var name : members) {
				host.run(name + " /farbound", "wait 100", name + " send ready");
			}
			host.run("wait 100", "alice send ready", "wait 100", "alice send launch", "tick 10");
			// Opens the server tools and the recover-online-participant list; it is run again
			// before each pick because a pick ends the dialog.
			final var tools = new String[] { "alice /farbound", "wait 100", "click 100 60", "click 400 415" };
			host.run(tools);
			// The click at 300,500 hits the disabled Previous button and leaves page one showing,
			// so 520,350 picks the first entry, alice.
			assertTrue(host.run("click 300 500", "click 520 350").contains("[chat alice] [Farbound] Your expedition continues. /farbound"));
			host.run(tools);
			// The click at 500,500 moves to page two, where the same point 520,350 picks eve.
			assertTrue(host.run("click 500 500", "click 520 350").contains("[chat eve] [Farbound] Your expedition continues. /farbound"));
		}
	}

	@Test
	void layoutFit() {
		// Scale is min(1300/1040, 390/780) = min(1.25, 0.5) = 0.5, left is (1300 - 520) / 2 = 390
		// and top is (390 - 390) / 2 = 0.
		final var layout = FarboundUiLayout.fit(1300, 390);
		assertEquals(0.5, layout.scale());
		assertEquals(0, layout.x(390));
		// The screen point 910 maps to (910 - 390) / 0.5 = 1040, the right edge of the canvas.
		assertEquals(1040, layout.x(910));
		assertEquals(780, layout.y(390));
		// For 520x500 the scale is min(0.5, 0.64) = 0.5 and top = (500 - 390) / 2 = 55, so the
		// screen row 55 is layout row 0.
		assertEquals(0, FarboundUiLayout.fit(520, 500).y(55));
		final var rect = new FarboundUiLayout.Rect(10, 10, 5, 5);
		// The rectangle covers 10 up to 15 but not 15 itself, so 14.9 is inside while x = 15 or y
		// = 15 is outside.
		assertTrue(rect.contains(10, 14.9));
		assertFalse(rect.contains(15, 12));
		assertFalse(rect.contains(12, 15));
	}
}
