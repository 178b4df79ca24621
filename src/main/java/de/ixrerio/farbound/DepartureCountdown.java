/*
 * Turns repeated status and phase snapshots into the countdown number to display and a cue: TICK
 * whenever the shown number changes, ARRIVAL once when a running countdown gives way to an ACTIVE
 * expedition. update must be called with each snapshot, and number and pulse then read the stored
 * state for a given time.
 */
package de.ixrerio.farbound;

public final class DepartureCountdown {
	public enum Cue {
		NONE,
		TICK,
		ARRIVAL
	}

	/**
	 * A value of -1 means nothing is shown.
	 */
	private int number = -1;
	private boolean counting;
	private long changedAt;
	private long zeroUntil;

	public Cue update(final String status, final String phase, final int remaining, final long now) {
		if (status.equals("COUNTDOWN")) {
			if (remaining <= 0) {
				this.reset();
				return Cue.NONE;
			}

			this.zeroUntil = 0L;
			// Example: remaining 5 and then 5 again yields NONE, and a following 4 yields TICK.
			final var changed = !this.counting || this.number != Math.max(0, remaining);
			this.counting = true;
			this.number = Math.max(0, remaining);
			if (changed) {
				this.changedAt = now;
				return Cue.TICK;
			}

			return Cue.NONE;
		}

		// Countdown just ended with the player arriving: keep showing zero for a short moment.
		if (this.counting && status.equals("ACTIVE") && phase.equals("ACTIVE")) {
			this.counting = false;
			this.number = 0;
			this.changedAt = now;
			// Zero stays visible until now reaches this point, 700 after the arrival.
			this.zeroUntil = now + 700L;
			return Cue.ARRIVAL;
		}

		this.counting = false;
		if (!status.equals("ACTIVE") || !phase.equals("ACTIVE") || now >= this.zeroUntil) {
			this.number = -1;
			this.zeroUntil = 0L;
		}

		return Cue.NONE;
	}

	public int number(final long now) {
		return !this.counting && now >= this.zeroUntil ? -1 : this.number;
	}

	public float pulse(final long now) {
		return Math.max(0.0F, 1.0F - Math.max(0L, now - this.changedAt) / 280.0F);
	}

	public void reset() {
		this.counting = false;
		this.number = -1;
		this.zeroUntil = 0L;
	}
}
