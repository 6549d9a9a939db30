/*
 * Holds a ratio as a plain fraction; only toString scales it to a percentage.
 */
package cymenia.units;

import java.io.Serializable;
import java.util.Locale;

/**
 * a ratio stored as a fraction (1.0 = 100 %)
 */
public class Percentage implements Serializable {

	private static final long serialVersionUID = 1L;

	private double value;

	private Percentage(double value) {
		this.value = value;
	}

	public static Percentage fromDouble(double value) {
		return new Percentage(value);
	}

	public double getDouble() {
		return value;
	}

	@Override
	public String toString() {
		// The fraction is multiplied by 100 and shown with one decimal, so 0.125 prints as "12.5
		// %".
		return String.format(Locale.US, "%.1f", value * 100.0) + " %"; //$NON-NLS-1$
	}

}
