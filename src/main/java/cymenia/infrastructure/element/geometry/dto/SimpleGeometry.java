/*
 * Mutable holder of one segment's length, curvature, gradient and maximum velocity, implementing
 * IGeometry with plain getters and setters.
 */
package cymenia.infrastructure.element.geometry.dto;

import cymenia.units.Length;
import cymenia.units.Velocity;

public class SimpleGeometry implements IGeometry {
	private static final long serialVersionUID = 1L;

	private Length length;
	private double curvature;
	private double gradient;
	private Velocity maxVelocity;

	/**
	 * Default is a zero-length, straight, flat segment with Velocity.AsNull() as its speed limit.
	 */
	public SimpleGeometry() {
		this(Length.fromMeter(0), 0.0, 0.0, Velocity.AsNull());
	}

	/**
	 * Values are stored as given, without checks; the gradient is a fraction, so 0.005 means 5 per
	 * mille.
	 */
	public SimpleGeometry(Length length, double curvature, double gradient, Velocity maxVelocity) {
		this.length = length;
		this.curvature = curvature;
		this.gradient = gradient;
		this.maxVelocity = maxVelocity;
	}

	@Override
	public Length getLength() {
		return length;
	}

	@Override
	public void setLength(Length length) {
		this.length = length;
	}

	@Override
	public double getCurvature() {
		return curvature;
	}

	@Override
	public void setCurvature(double curvature) {
		this.curvature = curvature;
	}

	@Override
	public double getGradient() {
		return gradient;
	}

	@Override
	public void setGradient(double gradient) {
		this.gradient = gradient;
	}

	@Override
	public Velocity getMaxVelocity() {
		return maxVelocity;
	}

	@Override
	public void setMaxVelocity(Velocity maxVelocity) {
		this.maxVelocity = maxVelocity;
	}

	@Override
	public String toString() {
		// Prints the maximum velocity under the key vmax, next to length, curvature and gradient.
		return new StringBuilder("SimpleGeometry [length=").append(length).append(", curvature=").append(curvature)
				.append(", gradient=").append(gradient).append(", vmax=").append(maxVelocity).append("]").toString();
	}
}
