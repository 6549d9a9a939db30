package cymenia.simulation.runingdynamics;

import java.util.Map;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.units.Duration;

/**
 * Computes the course of a train over a path.
 */
public interface IRunningDynamicCalculator {

	/**
	 * @param initialStatus the train at the start of the path
	 * @param validPath     the path the course may use
	 * @param nextOPIndex   index of the next operational point of the trip section
	 * @param delay         the departure delay, or null
	 */
	Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex, Duration delay);

	void setDisturbaces(Map<DisturbanceType, Map<Integer, Disturbance>> disturbances);
}
