/*
 * Velocity stored in meters per second, created through factories that also accept km/h. Equality
 * allows a 1e-6 m/s tolerance, and the text form is given in rounded km/h.
 */
package cymenia.units;

import java.io.Serializable;
import java.util.Locale;

/**
 * velocity class
 * 
 *
 */
public class Velocity implements Serializable {

	private static final long serialVersionUID = 1L;

	public double getMeterPerSecond() {
		return mps;
	}

	public double getKilometerPerHour() {
		// 1 m/s is 3.6 km/h. Example: 10 m/s gives 36 km/h.
		return mps * 3.6;
	}

	private Velocity(double mps) {
		this.mps = mps;
	}

	public static Velocity fromMeterPerSecond(double mps) {
		return new Velocity(mps);
	}

	public static Velocity fromKilometerPerHour(double kph) {
		// Inverse of the getter. Example: 72 km/h gives 20 m/s.
		return new Velocity(kph / 3.6);
	}

	public static Velocity AsNull() {
		return new Velocity(0.0);
	}

	public static Velocity copy(Velocity v) {
		// Builds a separate instance with the same speed value.
		return Velocity.fromMeterPerSecond(v.getMeterPerSecond());
	}

	/**
	 * SI m/s
	 */
	private double mps;

	@Override
	public boolean equals(Object obj) {
		// null check
		if (!(obj instanceof Velocity)) {
			return false;
		}
		// reference equality check
		if (obj == this) {
			return true;
		}
		// type and field check
		final Velocity v = (Velocity) obj;
		// Speeds closer than 1e-6 m/s are treated as equal.
		if (Math.abs(this.mps - v.mps) < 1e-6) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(mps).hashCode();
	}

	@Override
	public String toString() {
		// Rounds km/h to a whole number. Example: 10 m/s prints "36 km/h".
		return String.format(Locale.US, "%,.0f", this.getKilometerPerHour()) + " km/h"; //$NON-NLS-1$ //$NON-NLS-2$
	}

}
