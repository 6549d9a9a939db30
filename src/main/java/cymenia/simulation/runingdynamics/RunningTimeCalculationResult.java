package cymenia.simulation.runingdynamics;

import cymenia.units.Duration;
import cymenia.units.Velocity;

/**
 * A running time and the velocity the train reaches at its end.
 */
public class RunningTimeCalculationResult {

	public RunningTimeCalculationResult(Duration runningTime, Velocity targetVelocity) {
		this.runningTime = runningTime;
		this.targetVelocity = targetVelocity;
	}

	public Duration getRunningTime() {
		return runningTime;
	}

	private final Duration runningTime;
	private final Velocity targetVelocity;
}
