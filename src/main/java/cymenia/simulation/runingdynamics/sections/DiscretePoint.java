/*
 * Holds one step of a course that cannot be changed after construction, and sums lists of such
 * steps. getTotalLength adds up the meters of each point's distance and getTotalDuration adds up
 * the milliseconds of each duration, so the length and running time of a behavior section come
 * from its points.
 */
package cymenia.simulation.runingdynamics.sections;

import java.util.List;

import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * One step of a course: the distance and the duration from the previous point, and the velocity
 * reached at the end of the step.
 */
public class DiscretePoint {

	public DiscretePoint(Length distance, Velocity velocity, Duration duration) {
		this.distance = distance;
		this.velocity = velocity;
		this.duration = duration;
	}

	public Length getDistance() {
		return distance;
	}

	public Velocity getVelocity() {
		return velocity;
	}

	public Duration getDuration() {
		return duration;
	}

	/**
	 * Sums as double meters, and an empty list gives a zero length; for example, steps of 120 m
	 * and 80 m give 200 m.
	 */
	public static Length getTotalLength(List<DiscretePoint> points) {
		double meter = 0.0;
		for (DiscretePoint point : points)
			meter += point.getDistance().getMeter();
		return Length.fromMeter(meter);
	}

	/**
	 * Sums as double milliseconds, and an empty list gives a zero duration; for example, steps of
	 * 1.5 s and 2 s give 3500 ms.
	 */
	public static Duration getTotalDuration(List<DiscretePoint> points) {
		double milliSeconds = 0.0;
		for (DiscretePoint point : points)
			milliSeconds += point.getDuration().getTotalMilliSecond();
		return Duration.fromTotalMilliSecond(milliSeconds);
	}

	@Override
	public String toString() {
		return new StringBuilder("DiscretePoint [distance=").append(distance).append(", velocity=").append(velocity)
				.append(", duration=").append(duration).append("]").toString();
	}

	private final Length distance;
	private final Velocity velocity;
	private final Duration duration;
}
