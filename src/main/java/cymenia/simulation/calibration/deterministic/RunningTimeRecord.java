/*
 * Holds one running time, recorded or simulated, from a start station to an end station.
 */
package cymenia.simulation.calibration.deterministic;

import cymenia.infrastructure.dto.Station;
import cymenia.units.Duration;

public class RunningTimeRecord {

	public RunningTimeRecord(Station startStation, Station endStation, Duration runningTime) {
		this.startStation = startStation;
		this.endStation = endStation;
		this.runningTime = runningTime;
	}

	private Station startStation;
	private Station endStation;
	private Duration runningTime;

	public Station getStartStation() {
		return startStation;
	}

	public Station getEndStation() {
		return endStation;
	}

	public Duration getRunningTime() {
		return runningTime;
	}

	/**
	 * Joins the station ids in travel order, so A-B and B-A stay distinct. This key links recorded
	 * times to simulated ones.
	 */
	public String getKey() {
		return startStation.getId() + "-" + endStation.getId();
	}

}
