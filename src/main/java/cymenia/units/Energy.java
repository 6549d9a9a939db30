/*
 * Wraps an energy value in joules, created through fromJoules and printed as a whole number with
 * grouping commas.
 */
package cymenia.units;

import java.io.Serializable;
import java.util.Locale;

/**
 * energy
 */
public class Energy implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * SI J
	 */
	private double joules;

	private Energy(double joules) {
		this.joules = joules;
	}

	public static Energy fromJoules(double joules) {
		return new Energy(joules);
	}

	public double getJoules() {
		return joules;
	}

	@Override
	public String toString() {
		// Locale.US fixes the comma as the grouping mark, so 12345.6 J prints as "12,346 J".
		return String.format(Locale.US, "%,.0f", joules) + " J"; //$NON-NLS-1$
	}

}
