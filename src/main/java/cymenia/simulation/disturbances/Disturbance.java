package cymenia.simulation.disturbances;

import cymenia.units.Duration;

/**
 * A disturbance of one trip at one operational point (its index in the trip section), for one of the
 * single simulations (its disturbance index).
 */
public class Disturbance {

	public Disturbance(DisturbanceType type, int stationIndex, Duration duration, int disturbanceIndex) {
		this.type = type;
		this.stationIndex = stationIndex;
		this.duration = duration;
		this.disturbanceIndex = disturbanceIndex;
	}

	public DisturbanceType getType() {
		return type;
	}

	public int getStationIndex() {
		return stationIndex;
	}

	public Duration getDuration() {
		return duration;
	}

	public int getDisturbanceIndex() {
		return disturbanceIndex;
	}

	@Override
	public String toString() {
		return new StringBuilder("Disturbance [type=").append(type).append(", stationIndex=").append(stationIndex)
				.append(", duration=").append(duration).append("]").toString();
	}

	private final DisturbanceType type;
	private final int stationIndex;
	private final Duration duration;
	private final int disturbanceIndex;
}
