/*
 * Holds three resistance factors: only the constant one is wrapped as a Force, built from a value
 * in newtons, while the linear and quadratic factors stay plain doubles.
 */
package cymenia.rollingstock.dto;

import cymenia.units.Force;

public class ResistanceCoefficient {

	public ResistanceCoefficient(double constant, double linear, double quadratic) {
		constantFactor = Force.fromNewton(constant);
		linearFactor = linear;
		quadraticFactor = quadratic;
	}

	public Force getConstantFactor() {
		return constantFactor;
	}

	public double getLinearFactor() {
		return linearFactor;
	}

	public double getQuadraticFactor() {
		return quadraticFactor;
	}

	/**
	 * Overwrites the value that getQuadraticFactor returns.
	 */
	public void setQuadraticFactor_First(double quadraticFactor_First) {
		this.quadraticFactor = quadraticFactor_First;
	}

	private Force constantFactor;
	private double linearFactor;
	private double quadraticFactor;

}
