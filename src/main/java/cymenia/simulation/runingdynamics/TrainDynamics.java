/*
 * Holds a train's state at one instant (time, head position and speed), set once in the
 * constructor with no setters. Calculators take it as the starting state of a course, and the
 * course returns it for arrival and departure lookups.
 */
package cymenia.simulation.runingdynamics;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class TrainDynamics {

	private RelativePosition headPosition;
	private Velocity velocity;
	private Time time;

	public TrainDynamics(Time time, RelativePosition headPosition, Velocity velocity) {
		this.time = time;
		this.headPosition = headPosition;
		this.velocity = velocity;
	}

	public RelativePosition getHeadPosition() {
		return headPosition;
	}

	public Velocity getVelocity() {
		return velocity;
	}

	public Time getTime() {
		return time;
	}

	@Override
	public String toString() {
		return new StringBuilder("TrainDynamics [time=").append(time).append(", velocity=").append(velocity)
				.append(", headPosition=").append(headPosition).append("]").toString();
	}

}
