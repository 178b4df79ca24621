/*
 * Checks /farbound against two clients: a plain joined player gets an open DRAFT dashboard, while
 * a client joined as vanilla is instead told in chat to install Farbound.
 */
package de.ixrerio.farbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DashboardCommandTest {
	@TempDir
	Path folder;

	@Test
	void farboundOpensTheDashboardOrGivesTheInstallHint() {
		try (var host = new HostSession(this.folder)) {
			// Opening creates a DRAFT for alice and marks her dashboard as open in the state she
			// receives.
			host.run("join alice", "alice /farbound");
			assertEquals("DRAFT", host.state("alice").get("status").getAsString());
			assertTrue(host.state("alice").get("open").getAsBoolean());
			// Bob joins as vanilla, so the same command prints the install hint instead of opening
			// anything.
			assertTrue(host.run("join bob vanilla", "bob /farbound")
					.contains("[chat bob] [Farbound] Install Farbound on this client to open the dashboard with /farbound."));
		}
	}
}
