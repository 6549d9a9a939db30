package cymenia.infrastructure.element.geometry.dto;

import java.io.Serializable;

import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * One segment of a link with constant properties.
 */
public interface IGeometry extends Serializable {
	public Length getLength();

	public void setLength(Length length);

	public double getCurvature();

	public void setCurvature(double curvature);

	/**
	 * @return the gradient as a fraction (0.001 = 1 per mille)
	 */
	public double getGradient();

	public void setGradient(double gradient);

	public Velocity getMaxVelocity();

	public void setMaxVelocity(Velocity maxVelocity);
}
