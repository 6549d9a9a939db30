/*
 * Mass held in grams, built through gram, kilogram or ton factories. The getters divide the stored
 * grams back into each unit, and the text form always shows kilograms.
 */
package cymenia.units;

import java.io.Serializable;
import java.util.Locale;

/**
 * data centric model for mass
 * 
 *
 */
public class Mass implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * SI gram
	 */
	private double gram;

	public double getGram() {
		return gram;
	}

	public double getKilogram() {
		return gram / 1000;
	}

	public double getTon() {
		return gram / 1000000;
	}

	private Mass(double gram) {
		this.gram = gram;
	}

	public static Mass fromGram(double gram) {
		return new Mass(gram);
	}

	public static Mass fromKilogram(double kilogram) {
		return new Mass(kilogram * 1000);
	}

	public static Mass fromTon(double ton) {
		return new Mass(ton * 1000000);
	}

	@Override
	public String toString() {
		// Shows three decimals of kilograms. Example: 1500 g prints "1.500 kg".
		return String.format(Locale.US, "%,.3f", this.getKilogram()) + " kg"; //$NON-NLS-1$ //$NON-NLS-2$
	}

}
