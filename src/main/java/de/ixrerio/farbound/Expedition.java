/*
 * Mutable state of one expedition and its members, kept in public fields so it can be serialized
 * as a whole. revision grows on every shared change, and changed also clears readiness and votes,
 * so any edit makes everyone confirm again. Rule changes run propose, then vote by members, then
 * applyProposal.
 */
package de.ixrerio.farbound;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Expedition {
	public UUID id = UUID.randomUUID();
	public UUID leader;
	/**
	 * Status strings handled here include DRAFT, SEARCHING and COUNTDOWN, which
	 * untouchedPreparation treats as preparation states.
	 */
	public String status = "DRAFT";
	public int revision = 1;
	public int distance = 10_000;
	public boolean worldSpawn;
	public boolean homeward;
	public boolean netherBlocked;
	public boolean endBlocked;
	public long elapsedTicks;
	public int countdown = 10;
	public double originX;
	public double originZ;
	public Position target;
	public Map<UUID, Member> members = new LinkedHashMap<>();
	public Map<UUID, Long> invitations = new LinkedHashMap<>();
	public Boolean proposedNether;
	public Boolean proposedEnd;
	public Set<UUID> votes = new HashSet<>();
	public boolean rulesChanged;

	public Expedition(final UUID leader) {
		this.leader = leader;
		// The leader always starts as a member, and stored data without the leader among the
		// members is rejected on load.
		this.members.put(leader, new Member());
	}

	/**
	 * True only while preparing and while no member has left home, recorded a home position or
	 * received a nonce; an empty member map gives false.
	 */
	public boolean untouchedPreparation() {
		return Set.of("DRAFT", "SEARCHING", "COUNTDOWN").contains(this.status)
				&& !this.members.isEmpty()
				&& this.members.values().stream()
						.allMatch(member -> member.phase.equals("HOME") && member.home == null && member.nonce == null);
	}

	public void changed() {
		this.revision++;
		this.members.values().forEach(member -> member.ready = false);
		this.votes.clear();
	}

	public void propose(final boolean nether, final boolean end) {
		this.proposedNether = nether;
		this.proposedEnd = end;
		this.revision++;
		this.votes.clear();
	}

	public void vote(final UUID player) {
		// proposedNether being null means there is no open proposal, since propose always sets
		// both flags together.
		if (!this.members.containsKey(player) || this.proposedNether == null) {
			throw new IllegalStateException("No valid rule proposal.");
		}
		this.votes.add(player);
	}

	public boolean applyProposal(final boolean occupiedForbiddenDimension) {
		if (this.proposedNether == null || occupiedForbiddenDimension) {
			return false;
		}

		// Every member who has not finished must have voted for the proposal.
		if (this.members.entrySet().stream()
				.anyMatch(entry -> !entry.getValue().phase.equals("FINISHED") && !this.votes.contains(entry.getKey()))) {
			// The proposal and the votes collected so far stay in place, so later votes can still
			// complete it.
			return false;
		}

		this.netherBlocked = this.proposedNether;
		this.endBlocked = this.proposedEnd;
		this.proposedNether = null;
		this.proposedEnd = null;
		this.votes.clear();
		this.rulesChanged = true;
		this.revision++;
		return true;
	}

	public record Position(String dimension, double x, double y, double z, float yaw, float pitch) {
	}

	public static class Member {
		public String phase = "HOME";
		public String inventory = "STORE";
		public boolean enderStore = true;
		public boolean xpStore = true;
		public boolean ready;
		public Position home;
		public Position pausedAt;
		public Position homeReturn;
		public String nonce;
		public long finishedAt;
	}
}
