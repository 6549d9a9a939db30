/*
 * A planar point built with fromXY and with no setters, offering Euclidean distance, linear
 * interpolation between two points, and value equality on both axes.
 */
package cymenia.units;

import java.io.Serializable;
import java.util.Locale;

/**
 * planar network coordinate (drawing / map)
 */
public class Coordinate implements Serializable {

	private static final long serialVersionUID = 1L;

	private double x;

	private double y;

	private Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public static Coordinate fromXY(double x, double y) {
		return new Coordinate(x, y);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public static double getDistance(Coordinate c1, Coordinate c2) {
		// For example, the points (0,0) and (3,4) are 5 apart; Math.hypot avoids overflow in the
		// squares.
		return Math.hypot(c1.x - c2.x, c1.y - c2.y);
	}

	/**
	 * point between from and to at the given fraction of the way
	 */
	public static Coordinate getCoordinateByPercentage(Coordinate from, Coordinate to, Percentage p) {
		// A fraction of 0 gives from and 1 gives to; for example, 0.25 from (0,0) to (8,4) gives
		// (2,1).
		double r = p.getDouble();
		return new Coordinate(from.x + r * (to.x - from.x), from.y + r * (to.y - from.y));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Coordinate)) {
			return false;
		}
		final Coordinate c = (Coordinate) obj;
		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
		// Double.hashCode in hashCode.
		return Double.compare(x, c.x) == 0 && Double.compare(y, c.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "(%.3f, %.3f)", x, y); //$NON-NLS-1$
	}

}
