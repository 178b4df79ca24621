package de.ixrerio.farbound;

/**
 * Fits the dashboard's 1040 by 780 layout canvas into the screen, scaled uniformly and centred.
 * Drawing uses translate(left, top) then scale(scale); x() and y() map screen coordinates back.
 */
public record FarboundUiLayout(double scale, double left, double top) {
	public static FarboundUiLayout fit(final int width, final int height) {
		final var scale = Math.min(width / 1040.0, height / 780.0);
		return new FarboundUiLayout(scale, (width - 1040 * scale) / 2, (height - 780 * scale) / 2);
	}

	public double x(final double screenX) {
		return (screenX - this.left) / this.scale;
	}

	public double y(final double screenY) {
		return (screenY - this.top) / this.scale;
	}

	/**
	 * A rectangle in layout units. The far edges are outside, so a point on the bottom edge of a
	 * menu never maps to a row past the last option.
	 */
	public record Rect(int x, int y, int w, int h) {
		public boolean contains(final double px, final double py) {
			return px >= this.x && px < this.x + this.w && py >= this.y && py < this.y + this.h;
		}
	}
}
