/*
 * Unit-tests the rule classes one by one: ExpeditionPolicy decisions, FarboundConfig loading and
 * permissions, ExpeditionStore loading and archiving, Expedition revision and voting,
 * DepartureCountdown cues, and SpawnSearch safety checks. Most of them run on their own objects
 * and files in the temporary folder; only spawnSafety starts a HostSession and places blocks
 * through its console. Where a file fails to load, the tests also check that it is left byte for
 * byte as written.
 */
package de.ixrerio.farbound;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
	@TempDir
	Path folder;

	@Test
	void expeditionPolicy() {
		// Each row is "current stored expected": reconcile takes the first two words and must
		// return the third.
		for (final var row : ("LOST HOME RECOVERY_REQUIRED,ABANDONING PAUSED ABANDONING,ABANDONING FINISHED ABANDONING,"
				+ "PAUSING ACTIVE PAUSING,PAUSING PAUSING PAUSING,PAUSING PAUSED PAUSING,RESUMING PAUSED RESUMING,"
				+ "RESUMING RESUMING RESUMING,RESUMING ACTIVE RESUMING,RESTORING ACTIVE RESTORING,RESTORING FINISHED FINISHED,"
				+ "PREPARED ACTIVE ACTIVE,PREPARED HOME HOME,ABANDONING ACTIVE RECOVERY_REQUIRED,HOME ACTIVE RECOVERY_REQUIRED")
				.split(",")) {
			final var w = row.split(" ");
			assertEquals(w[2], ExpeditionPolicy.reconcile(w[0], w[1]), row);
		}
		// The border is 20,000 and the margin 16, so 19,984 is the first rejected coordinate while
		// 19,983 passes; distance 10,000 accepts 10,000 but not 9,999, and accepts 11,000 but not
		// 11,001.
		assertTrue(target(10_000, 0, 10_000) && target(0, 11_000, 10_000) && target(19_983, 0, 19_000));
		// NaN is rejected as well, so a broken coordinate never counts as a valid target.
		assertFalse(target(9_999, 0, 10_000) || target(0, 11_001, 10_000) || target(19_984, 0, 19_000)
				|| target(0, -19_984, 19_000) || target(Double.NaN, 0, 10_000));
		assertTrue(ExpeditionPolicy.dimensionAllowed(false, true, true, "minecraft:the_nether"));
		assertFalse(ExpeditionPolicy.dimensionAllowed(true, true, false, "minecraft:the_nether"));
		assertTrue(ExpeditionPolicy.dimensionAllowed(true, true, false, "minecraft:the_end"));
		assertFalse(ExpeditionPolicy.dimensionAllowed(true, false, true, "minecraft:the_end"));
		// canRestore accepts all four flags true or all false, and refuses the mixed cases.
		assertTrue(ExpeditionPolicy.canRestore(true, true, true, true) && ExpeditionPolicy.canRestore(false, false, false, false));
		assertFalse(ExpeditionPolicy.canRestore(true, false, false, true) || ExpeditionPolicy.canRestore(false, true, true, false));
		// Only an exact match passes; both an older and a newer revision are refused.
		assertTrue(ExpeditionPolicy.acceptRevision(3, 3));
		assertFalse(ExpeditionPolicy.acceptRevision(2, 3) || ExpeditionPolicy.acceptRevision(4, 3));
	}

	/** A target from 0, 0 inside a border of ±20,000 with a margin of 16. */
	private static boolean target(final double x, final double z, final double distance) {
		// Fixed origin 0,0 and a square border from -20,000 to 20,000, so the tests vary only the
		// target and distance.
		return ExpeditionPolicy.validTarget(0, 0, x, z, distance, -20_000, 20_000, -20_000, 20_000, 16);
	}

	@Test
	void configLoad() throws IOException {
		final var file = this.folder.resolve("config.json");
		// Loading a missing file returns the defaults, with homeRadius 100, and writes them out,
		// including maxDistance 1,000,000.
		assertEquals(100, FarboundConfig.load(file).homeRadius);
		assertEquals(1_000_000, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("maxDistance").getAsInt());
		Files.writeString(file, "{\"homeRadius\": 32, \"maxMembers\": 4, \"note\": \"mine\"}");
		final var config = FarboundConfig.load(file);
		// The file asks for homeRadius 32, but the loaded config still has 100, and the rewritten
		// file keeps maxMembers 4 and the unknown note, sets homeRadius to 100 and adds schema 2.
		assertEquals(100, config.homeRadius);
		assertEquals(JsonParser.parseString("{\"homeRadius\": 100, \"maxMembers\": 4, \"note\": \"mine\", \"schema\": 2}"),
				JsonParser.parseString(Files.readString(file)));
		// Each entry is the inside of a one-key object whose value is just outside an accepted
		// range or of the wrong shape; loading must throw IOException and leave the text
		// unchanged.
		for (final var bad : new String[] {"maxDistance\": 9999", "maxDistance\": 1000001", "maxMembers\": 0",
				"maxMembers\": 9", "cooldownSeconds\": -1", "cooldownSeconds\": 86401", "homeRadius\": 0", "homeRadius\": 257",
				"allowedPlayers\": null", "protectedAreas\": [null]", "protectedAreas\": [{\"x\": 0, \"z\": 0, \"radius\": 0.5}]"}) {
			final var text = "{\"" + bad + "}";
			Files.writeString(file, text);
			assertThrows(IOException.class, () -> FarboundConfig.load(file), bad);
			assertEquals(text, Files.readString(file));
		}
		// An empty allowedPlayers list lets anyone start; once one id is listed, only that id may
		// start, and enabled false refuses even the listed one.
		final var listed = UUID.randomUUID();
		assertTrue(config.mayStart(listed));
		config.allowedPlayers.add(listed);
		assertTrue(config.mayStart(listed));
		assertFalse(config.mayStart(UUID.randomUUID()));
		config.enabled = false;
		assertFalse(config.mayStart(listed));
		// KEEP with trinkets and STORE with lithium are supported, but STORE with both lithium and
		// trinkets is not.
		assertTrue(config.inventorySupported("KEEP", Set.of("trinkets")) && config.inventorySupported("STORE", Set.of("lithium")));
		assertFalse(config.inventorySupported("STORE", Set.of("lithium", "trinkets")));
	}

	@Test
	void storeLoadAndArchive() throws IOException {
		final var file = this.folder.resolve("expedition.json");
		final var id = UUID.randomUUID();
		// An unknown schema 2, truncated JSON and an expedition with no members are all refused
		// without touching the file.
		for (final var text : new String[] {"{\"schema\": 2}", "{\"schema\": 1,", "{\"schema\": 1, \"expedition\": {\"id\": \"" + id
				+ "\", \"leader\": \"" + id + "\", \"members\": {}}}"}) {
			Files.writeString(file, text);
			assertThrows(IOException.class, () -> new ExpeditionStore(this.folder), text);
			assertEquals(text, Files.readString(file));
		}
		Files.delete(file);
		final var store = new ExpeditionStore(this.folder);
		store.expedition = new Expedition(UUID.randomUUID());
		store.expedition.id = id;
		// save then archive writes history/<id>.json, and a new store on the same folder then
		// loads no open expedition.
		store.save();
		store.archive();
		assertEquals(id.toString(), JsonParser.parseString(Files.readString(this.folder.resolve("history/" + id + ".json")))
				.getAsJsonObject().get("id").getAsString());
		assertNull(new ExpeditionStore(this.folder).expedition);
	}

	@Test
	void expeditionChanges() {
		final var leader = UUID.randomUUID();
		final var other = UUID.randomUUID();
		final var expedition = new Expedition(leader);
		expedition.members.put(other, new Expedition.Member());
		expedition.members.values().forEach(member -> member.ready = true);
		expedition.votes.add(other);
		// changed raises the revision from 1 to 2, empties the votes and clears every ready flag.
		expedition.changed();
		assertEquals(2, expedition.revision);
		assertTrue(expedition.votes.isEmpty() && expedition.members.values().stream().noneMatch(member -> member.ready));
		// Voting needs an open proposal, and after propose only members may vote.
		assertThrows(IllegalStateException.class, () -> expedition.vote(leader));
		expedition.propose(true, false);
		assertThrows(IllegalStateException.class, () -> expedition.vote(UUID.randomUUID()));
		expedition.vote(leader);
		// While the other member has neither voted nor finished, applyProposal(false) refuses.
		// After the other member is FINISHED, applyProposal(true) still refuses but
		// applyProposal(false) applies the rules and bumps the revision to 4.
		assertFalse(expedition.applyProposal(false));
		expedition.members.get(other).phase = "FINISHED";
		assertFalse(expedition.applyProposal(true));
		assertTrue(expedition.applyProposal(false));
		assertTrue(expedition.netherBlocked && !expedition.endBlocked && expedition.rulesChanged && expedition.proposedNether == null);
		assertEquals(4, expedition.revision);
		// untouchedPreparation holds for a status before departure with no nonce or home on any
		// member, and fails once either is set, the status is ACTIVE, or there are no members.
		final var draft = new Expedition(leader);
		draft.status = "COUNTDOWN";
		assertTrue(draft.untouchedPreparation());
		draft.members.get(leader).nonce = "n";
		assertFalse(draft.untouchedPreparation());
		draft.members.get(leader).nonce = null;
		draft.members.get(leader).home = new Expedition.Position("minecraft:overworld", 0, 65, 0, 0, 0);
		assertFalse(draft.untouchedPreparation());
		draft.members.get(leader).home = null;
		draft.status = "ACTIVE";
		assertFalse(draft.untouchedPreparation());
		draft.status = "DRAFT";
		draft.members.clear();
		assertFalse(draft.untouchedPreparation());
	}

	@Test
	void departureCountdown() {
		final var countdown = new DepartureCountdown();
		// TICK comes only when the shown number changes: 3 at 0 ms, nothing for the same 3 at 500
		// ms, then TICK for 2 at 1000 ms.
		assertEquals(DepartureCountdown.Cue.TICK, countdown.update("COUNTDOWN", "HOME", 3, 0));
		assertEquals(DepartureCountdown.Cue.NONE, countdown.update("COUNTDOWN", "HOME", 3, 500));
		assertEquals(DepartureCountdown.Cue.TICK, countdown.update("COUNTDOWN", "HOME", 2, 1000));
		// The pulse falls linearly from the last tick: 1 at 1000 ms, 0.5 at 1140 ms and 0 at 1280
		// ms.
		assertEquals(List.of(1F, .5F, 0F), List.of(countdown.pulse(1000), countdown.pulse(1140), countdown.pulse(1280)));
		// ARRIVAL fires once when the status becomes ACTIVE at 2000 ms; the next update gives
		// NONE, and the number shows 0 until 2699 ms and -1 from 2700 ms.
		assertEquals(DepartureCountdown.Cue.ARRIVAL, countdown.update("ACTIVE", "ACTIVE", 0, 2000));
		assertEquals(DepartureCountdown.Cue.NONE, countdown.update("ACTIVE", "ACTIVE", 0, 2100));
		assertEquals(List.of(0, -1), List.of(countdown.number(2699), countdown.number(2700)));
	}

	@Test
	void spawnSafety() {
		try (var host = new HostSession(this.folder)) {
			final var level = host.server().overworld();
			assertTrue(SpawnSearch.safe(level, new BlockPos(0, 65, 0)));
			final var hazards = "water lava fire soul_fire cactus magma_block campfire soul_campfire powder_snow sweet_berry_bush wither_rose"
					.split(" ");
			for (int i = 0; i < hazards.length; i++) {
				// Each hazard is put one block east of a spot spaced 10 apart, so the spots do not
				// affect each other.
				host.run("block overworld " + (101 + 10 * i) + " 65 0 " + hazards[i]);
				assertFalse(SpawnSearch.safe(level, new BlockPos(100 + 10 * i, 65, 0)), hazards[i]);
			}
			// Removing the two blocks below 1,65,20 leaves a hole beside 0,65,20, and leaves under
			// 0,65,30 are not a safe floor; neither spot is safe.
			host.run("block overworld 1 64 20 air", "block overworld 1 63 20 air", "block overworld 0 64 30 oak_leaves");
			assertFalse(SpawnSearch.safe(level, new BlockPos(0, 65, 20)) || SpawnSearch.safe(level, new BlockPos(0, 65, 30)));
			// The hazard spot at 100,65,0 is unsafe, so nearby must return a different position
			// that passes safe.
			final var found = SpawnSearch.nearby(level, new BlockPos(100, 65, 0));
			assertTrue(found != null && !found.equals(new BlockPos(100, 65, 0)) && SpawnSearch.safe(level, found));
			// Water beside every spot up to 12 away, none beside a spot 13 away.
			final var grid = new int[] {-11, -8, -5, -2, 1, 4, 7, 10, 11};
			for (final var dx : grid) {
				for (final var dz : grid) {
					host.run("block overworld " + (500 + dx) + " 65 " + (500 + dz) + " water");
				}
			}
			assertNull(SpawnSearch.nearby(level, new BlockPos(500, 65, 500)));
			// With an empty world and no members, a search runs its tick budget: after 1800 ticks
			// it still holds chunk tickets, and the 1801st tick marks it failed and releases them.
			final var search = new SpawnSearch(level, new Expedition(UUID.randomUUID()), List.of(), List.of());
			for (int i = 0; i < 1800; i++) {
				search.tick();
			}
			assertFalse(level.getChunkSource().describeTickets().isEmpty());
			search.tick();
			assertTrue(search.failed && level.getChunkSource().describeTickets().isEmpty());
		}
	}
}
