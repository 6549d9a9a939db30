/*
 * Immutable holder for an acceleration stored only in meters per square second, built through
 * static factories because the constructor is private; the shared constant g and the zero factory
 * give common starting values.
 */
package cymenia.units;

import java.io.Serializable;
import java.util.Locale;

/**
 * Acceleration class
 * 
 *
 */
public class Acceleration implements Serializable {

	private static final long serialVersionUID = 1L;

	public double getMeterPerSquareSecond() {
		return mps2;
	}

	private Acceleration(double mps2) {
		this.mps2 = mps2;
	}

	public static Acceleration fromMeterPerSquareSecond(double mps2) {
		return new Acceleration(mps2);
	}

	public static Acceleration AsNull() {
		return Acceleration.fromMeterPerSquareSecond(0.0);
	}

	/**
	 * One shared instance of 9.8 m/s2, built once when the class loads.
	 */
	public static final Acceleration g = Acceleration.fromMeterPerSquareSecond(9.8);

	private double mps2;

	@Override
	public String toString() {
		// Rounds to one decimal with US grouping, so 9.8 prints as "9.8 m/s2" and 1234.56 as
		// "1,234.6 m/s2".
		return String.format(Locale.US, "%,.1f", mps2) + " m/s2"; //$NON-NLS-1$
	}

}
