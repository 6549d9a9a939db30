/*
 * Wraps a force stored in newtons, created from newtons or kilonewtons and printed as whole
 * newtons.
 */
package cymenia.units;

import java.io.Serializable;
import java.util.Locale;

/**
 * force
 */
public class Force implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * SI N
	 */
	private double newton;

	private Force(double newton) {
		this.newton = newton;
	}

	public static Force fromNewton(double newton) {
		return new Force(newton);
	}

	public static Force fromKilonewton(double kilonewton) {
		// The value is stored in newtons, so 2.5 kN becomes 2500 N.
		return new Force(kilonewton * 1000.0);
	}

	public double getNewton() {
		return newton;
	}

	@Override
	public String toString() {
		// The value is rounded with US grouping, so 1234.5 N prints as "1,235 N".
		return String.format(Locale.US, "%,.0f", newton) + " N"; //$NON-NLS-1$
	}

}
