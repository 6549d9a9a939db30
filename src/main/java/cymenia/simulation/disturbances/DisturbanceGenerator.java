/*
 * Turns disturbance definitions into sampled delays for a batch of `size` simulation runs. For
 * each definition, generateDisturbances walks the trips in collection order and picks the trip
 * elements the rule applies to. For each chosen point it draws `size` durations from the
 * definition's distribution, using a seed built from trip position, element position and type, and
 * makes one Disturbance per run index. buildDisturbances then files every Disturbance into the
 * per-run container at its run index. getDisturbances only returns a filled container after
 * buildDisturbances has run; before that every slot is null.
 */
package cymenia.simulation.disturbances;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;

public class DisturbanceGenerator {
	private Collection<Trip> trips;
	private Collection<DisturbanceDefinition> disturbanceDefinitions;
	/**
	 * Number of runs in the batch. It sets the array length and the number of samples drawn per
	 * point, so every run index lies in [0, size).
	 */
	private int size;
	private DisturbancesForSingleSimulation[] disturbancesForOperationalSimulation;

	public DisturbanceGenerator(Collection<Trip> trips, Collection<DisturbanceDefinition> disturbanceDefinitions,
			int size) {
		this.trips = trips;
		this.disturbanceDefinitions = disturbanceDefinitions;
		this.size = size;
		this.disturbancesForOperationalSimulation = new DisturbancesForSingleSimulation[size];
	}

	/**
	 * Missing containers are created first, and existing ones are kept. A second call therefore
	 * adds the same disturbances again to containers that already hold them.
	 */
	public void buildDisturbances() {
		for (int i = 0; i < this.size; i++) {
			if (this.disturbancesForOperationalSimulation[i] == null) {
				this.disturbancesForOperationalSimulation[i] = new DisturbancesForSingleSimulation();
			}
		}

		for (DisturbanceDefinition definition : this.disturbanceDefinitions) {
			Map<Trip, List<Disturbance>> disturbances = this.generateDisturbances(definition);
			for (Trip trip : disturbances.keySet()) {
				List<Disturbance> disturbanceList = disturbances.get(trip);
				for (Disturbance disturbance : disturbanceList) {
					// The index comes from the sampling loops in generateDisturbances, which go
					// from 0 to size-1, so it always fits an array slot.
					this.disturbancesForOperationalSimulation[disturbance.getDisturbanceIndex()].addDisturbance(trip,
							disturbance);
				}
			}
		}
	}

	public DisturbancesForSingleSimulation getDisturbances(int i) {
		return this.disturbancesForOperationalSimulation[i];
	}

	/**
	 * An opIndex outside the section's elements gives zero. A scheduled dwell of zero also stays
	 * zero, so stops without a dwell never get extended. Example: a 30000 ms dwell with a 5000 ms
	 * extension and a 2000 ms departure delay at that index gives 37000 ms.
	 */
	public static Duration getDwellTimeWithDisturbances(int opIndex, TripSection tripSection,
			Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap) {
		double dwellTimeMS = 0.0;

		if (opIndex < 0 || opIndex >= tripSection.getTripElements().size())
			return Duration.fromTotalMilliSecond(dwellTimeMS);

		dwellTimeMS = tripSection.getTripElements().get(opIndex).getDwellTimespan().getTotalMilliSecond();
		if (dwellTimeMS == 0.0)
			return Duration.fromTotalMilliSecond(dwellTimeMS);

		if (disturbanceMap != null) {
			Map<Integer, Disturbance> disturbancesForDwellTimeExtension = disturbanceMap
					.get(DisturbanceType.DWELLTIME_EXTENSION);
			if (disturbancesForDwellTimeExtension != null) {
				Disturbance disturbance = disturbancesForDwellTimeExtension.get(opIndex);
				if (disturbance != null)
					dwellTimeMS += disturbance.getDuration().getTotalMilliSecond();
			}
			Map<Integer, Disturbance> disturbancesForDepartureTimeDelay = disturbanceMap
					.get(DisturbanceType.DEPATURETIME_DELAY);
			if (disturbancesForDepartureTimeDelay != null) {
				Disturbance disturbance = disturbancesForDepartureTimeDelay.get(opIndex);
				if (disturbance != null)
					dwellTimeMS += disturbance.getDuration().getTotalMilliSecond();
			}
		}

		return Duration.fromTotalMilliSecond(dwellTimeMS);
	}

	/**
	 * Each sampled value is read as seconds.
	 */
	private Duration[] generateRandomDurations(double[] inputs) {
		Duration[] results = new Duration[inputs.length];
		for (int i = 0; i < inputs.length; i++) {
			results[i] = Duration.fromTotalSecond(inputs[i]);
		}
		return results;
	}

	private Map<Trip, List<Disturbance>> generateDisturbances(DisturbanceDefinition definition) {
		Map<Trip, List<Disturbance>> disturbanceMap = new HashMap<>();
		// This counter advances for filtered-out trips too, so a trip's seed depends on its
		// position in the collection and not on which trips the group skips.
		int tripIdx = 0;
		for (Trip trip : this.trips) {
			// Only the train class of the first section's train definition decides membership. A
			// null group means the rule applies to every trip.
			if (definition.getTrainClassGroup() != null) {
				boolean isInclude = definition.getTrainClassGroup()
						.isInclude(trip.getTripSections().get(0).getTrainDefinition().getTrainClass());
				if (!isInclude) {
					tripIdx++;
					continue;
				}
			}
			int stationIdx = 0;
			List<Disturbance> disturbanceList = new ArrayList<>();
			// An entry delay is sampled once per trip at element 0. Its seed uses element index
			// -1, which keeps it apart from the per-element seeds of the same trip.
			if (definition.getType() == DisturbanceType.ENTRY_DELAY) {
				Duration[] durations = this.generateRandomDurations(definition.getDistributionDef().sample(size,
						this.getSeed(tripIdx, -1, definition.getType())));
				for (int i = 0; i < size; i++) {
					disturbanceList.add(new Disturbance(definition.getType(), stationIdx, durations[i], i));
				}
			} else {
				for (TripElement element : trip.getTripSections().get(0).getTripElements()) {
					// The last element never gets a disturbance. With 5 elements, the loop stops
					// once stationIdx reaches 4, so only indices 0 to 3 are used.
					if (stationIdx >= trip.getTripSections().get(0).getTripElements().size() - 1)
						break;

					// Dwell-based kinds skip stops with no scheduled dwell. The index still
					// advances so that it stays equal to the element's position.
					if ((definition.getType().equals(DisturbanceType.DWELLTIME_EXTENSION)
							|| definition.getType().equals(DisturbanceType.DEPATURETIME_DELAY))
							&& element.getDwellTimespan().isZero()) {
						stationIdx++;
						continue;
					}

					if (definition.getStartStation() == null) {
						Duration[] durations = this.generateRandomDurations(definition.getDistributionDef().sample(size,
								this.getSeed(tripIdx, stationIdx, definition.getType())));
						for (int i = 0; i < size; i++) {
							disturbanceList.add(new Disturbance(definition.getType(), stationIdx, durations[i], i));
						}
					} else {
						InfrastructureObject obj = element.getOperationalPoint();
						// Only the first element whose station matches the start station is
						// disturbed. The break then ends the walk, so each trip gets at most one
						// point for this rule.
						if (obj.getElement().getStation().equals(definition.getStartStation())) {
							Duration[] durations = this.generateRandomDurations(definition.getDistributionDef()
									.sample(size, this.getSeed(tripIdx, stationIdx, definition.getType())));
							for (int i = 0; i < size; i++) {
								disturbanceList.add(new Disturbance(definition.getType(), stationIdx, durations[i], i));
							}
							break;
						}
					}
					stationIdx++;
				}
			}
			disturbanceMap.put(trip, disturbanceList);
			tripIdx++;
		}
		return disturbanceMap;
	}

	/**
	 * Example: trip 2, element 3, DWELLTIME_EXTENSION (value 3) gives 62 + 39 + 21 = 122. An entry
	 * delay on trip 0 (value 1, element -1) gives 0 - 13 + 7 = -6.
	 */
	private int getSeed(int tripIndex, int stationIndex, DisturbanceType type) {
		return (tripIndex * 31 + stationIndex * 13 + type.getValue() * 7);
	}
}
