/*
 * Wraps one driving phase with its ordered list of discrete points: the start and end velocities
 * are read from the first and last point, and the length is the sum of the point distances
 * computed by DiscretePoint.getTotalLength.
 */
package cymenia.simulation.runingdynamics.sections;

import java.util.List;

import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * One driving phase (acceleration, cruising, coasting or braking) inside a characteristic section.
 */
public class BehaviorSection {

	public BehaviorSection(BehaviorPhase phase, List<DiscretePoint> points) {
		this.phase = phase;
		this.points = points;
	}

	public List<DiscretePoint> getPoints() {
		return points;
	}

	public BehaviorPhase getBahaviorPhase() {
		return phase;
	}

	/**
	 * Needs at least one point, because get(0) throws IndexOutOfBoundsException on an empty list;
	 * getEndVelocity fails the same way.
	 */
	public Velocity getStartVelocity() {
		return points.get(0).getVelocity();
	}

	public Velocity getEndVelocity() {
		return points.get(points.size() - 1).getVelocity();
	}

	public Length getLength() {
		return DiscretePoint.getTotalLength(points);
	}

	@Override
	public String toString() {
		return new StringBuilder("BehaviorSection [phase=").append(phase).append(", length=").append(getLength())
				.append("]").toString();
	}

	private final BehaviorPhase phase;
	private final List<DiscretePoint> points;
}
