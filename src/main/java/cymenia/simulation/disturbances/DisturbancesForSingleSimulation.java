package cymenia.simulation.disturbances;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import cymenia.timetable.dto.Trip;

/**
 * The disturbances of one single simulation, by trip, type and operational point index.
 */
public class DisturbancesForSingleSimulation {

	public void addDisturbance(Trip trip, Disturbance disturbance) {
		Map<DisturbanceType, Map<Integer, Disturbance>> tripMap = disturbances.get(trip);
		if (tripMap == null) {
			tripMap = new HashMap<>();
			disturbances.put(trip, tripMap);
		}
		Map<Integer, Disturbance> typeMap = tripMap.get(disturbance.getType());
		if (typeMap == null) {
			typeMap = new HashMap<>();
			tripMap.put(disturbance.getType(), typeMap);
		}
		typeMap.put(disturbance.getStationIndex(), disturbance);
	}

	/**
	 * @return the disturbances of the trip by type and operational point index, or null if it has none
	 */
	public Map<DisturbanceType, Map<Integer, Disturbance>> getDisturbanceMapByTrip(Trip trip) {
		return disturbances.get(trip);
	}

	@Override
	public String toString() {
		return disturbances.toString();
	}

	private final Map<Trip, Map<DisturbanceType, Map<Integer, Disturbance>>> disturbances = new LinkedHashMap<>();
}
