package cymenia.simulation.runingdynamics.sections;

/**
 * Driving phase of a behavior section.
 */
public enum BehaviorPhase {
	ACCELERATION, CRUISING, COASTING, BRAKING
}
