/*
 * Length value kept in meters, with factories and getters that scale to and from kilometers,
 * centimeters and millimeters. Arithmetic returns new objects rather than changing this one.
 * Equality allows a 1e-6 meter tolerance, while ordering compares the stored meters exactly.
 */
package cymenia.units;

import java.io.Serializable;
import java.util.Locale;

/**
 * data centric model for length
 * 
 *
 */
public class Length implements Serializable, Comparable<Length> {

	private static final long serialVersionUID = 1L;

	/**
	 * SI m
	 */
	private double meter;

	public double getMeter() {
		return meter;
	}

	public double getKilometer() {
		return meter / 1000.0;
	}

	public double getCentimeter() {
		return meter * 100.0;
	}

	public double getMillimeter() {
		return meter * 1000.0;
	}

	private Length(double meter) {
		this.meter = meter;
	}

	public static Length fromMeter(double meter) {
		return new Length(meter);
	}

	public static Length fromKilometer(double kilometer) {
		return new Length(kilometer * 1000.0);
	}

	public static Length fromCentimeter(double centimeter) {
		return new Length(centimeter / 100.0);
	}

	public static Length fromMillimeter(double Millimeter) {
		return new Length(Millimeter / 1000.0);
	}

	public static Length asNull() {
		// Unlike the zero used by the other unit classes, this yields a length of -1 meter.
		return Length.fromMeter(-1.0);
	}

	public static Length AsEspsilon() {
		// A length of one nanometer (1e-9 m).
		return Length.fromMeter(1e-9);
	}

	public Length substract(Length length) {
		return Length.fromMeter(this.getMeter() - length.getMeter());
	}

	public Length add(Length length) {
		return Length.fromMeter(this.getMeter() + length.getMeter());
	}

	@Override
	public boolean equals(Object obj) {
		// null check
		if (!(obj instanceof Length)) {
			return false;
		}
		// reference equality check
		if (obj == this) {
			return true;
		}
		// type and field check
		final Length l = (Length) obj;
		// Lengths within a micrometer count as equal. Example: 1.0000004 m equals 1.0 m.
		if (Math.abs(this.meter - l.meter) < 1e-6) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(meter).hashCode();
	}

	@Override
	public String toString() {
		// Rounds to whole meters with grouping. Example: 1234.6 m prints "1,235 m".
		return String.format(Locale.US, "%,.0f", this.getMeter()) + " m"; //$NON-NLS-1$
	}

	@Override
	public int compareTo(Length o) {
		// Exact comparison without the tolerance used in equals, so two lengths can be equal yet
		// compare as nonzero.
		if (this.meter == o.meter) {
			return 0;
		}

		return this.meter < o.meter ? -1 : 1;
	}

}
