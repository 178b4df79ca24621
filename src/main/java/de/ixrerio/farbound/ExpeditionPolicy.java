/*
 * Stateless rule checks for expedition logic: dimension bans for participants, restore
 * preconditions, reconciling a journaled phase with a player's stored phase, target distance and
 * border checks, and revision matching.
 */
package de.ixrerio.farbound;

import java.util.Set;

public final class ExpeditionPolicy {
	private ExpeditionPolicy() {
	}

	public static boolean dimensionAllowed(
			final boolean participant,
			final boolean netherBlocked,
			final boolean endBlocked,
			final String dimension) {
		// Non-participants may enter any dimension, and a participant is refused only the
		// dimension whose block flag is set.
		return !participant
				|| (!netherBlocked || !dimension.equals("minecraft:the_nether"))
						&& (!endBlocked || !dimension.equals("minecraft:the_end"));
	}

	public static boolean canRestore(
			final boolean hasInventory,
			final boolean hasEnder,
			final boolean expeditionInventoryEmpty,
			final boolean expeditionEnderEmpty) {
		// Restoring is allowed only when each saved copy that exists would land on an empty
		// expedition counterpart.
		return (!hasInventory || expeditionInventoryEmpty) && (!hasEnder || expeditionEnderEmpty);
	}

	public static String reconcile(final String journal, final String player) {
		if (!Set.of("HOME", "PREPARED", "ACTIVE", "RESTORING", "FINISHED", "PAUSED", "PAUSING", "RESUMING", "ABANDONING")
				.contains(journal)) {
			return "RECOVERY_REQUIRED";
		}
		if (journal.equals(player)) {
			return journal;
		}
		// Transitional journal states win when the player side is one of the states they move
		// between or end in.
		if (journal.equals("ABANDONING") && Set.of("PAUSED", "FINISHED").contains(player)) {
			return journal;
		}
		if (journal.equals("PAUSING") && Set.of("ACTIVE", "PAUSING", "PAUSED").contains(player)) {
			return journal;
		}
		if (journal.equals("RESUMING") && Set.of("PAUSED", "RESUMING", "ACTIVE").contains(player)) {
			return journal;
		}
		if (journal.equals("RESTORING") && player.equals("ACTIVE")) {
			return "RESTORING";
		}
		if (journal.equals("RESTORING") && player.equals("FINISHED")) {
			return "FINISHED";
		}
		if (journal.equals("PREPARED") && player.equals("ACTIVE")) {
			return "ACTIVE";
		}
		if (journal.equals("PREPARED") && player.equals("HOME")) {
			return "HOME";
		}
		return "RECOVERY_REQUIRED";
	}

	public static boolean validTarget(
			final double originX,
			final double originZ,
			final double x,
			final double z,
			final double distance,
			final double minX,
			final double maxX,
			final double minZ,
			final double maxZ,
			final double safeMargin) {
		// Example: with origin (0,0) and distance 10000, the point (10500,0) lies 10500 away and
		// passes, while (12000,0) exceeds 11000 and fails.
		final var actual = Math.hypot(x - originX, z - originZ);
		return Double.isFinite(actual)
				&& distance >= 1.0
				&& actual >= distance
				&& actual <= distance * 1.1
				&& x > minX + safeMargin
				&& x < maxX - safeMargin
				&& z > minZ + safeMargin
				&& z < maxZ - safeMargin;
	}

	public static boolean acceptRevision(final int supplied, final int current) {
		return supplied == current;
	}
}
