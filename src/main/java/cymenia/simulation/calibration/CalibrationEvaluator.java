/*
 * Scores how closely simulated train delays match a set of target delay logs. The constructor
 * groups each train's trip by TrainClassGroup and reduces the target loggers to per-group,
 * per-station arrival and departure statistics. Later runs are reduced the same way and compared
 * with those targets to give a cost. log records each run under a time and writes CSV lines of
 * delays and of cost with disturbance parameters.
 */
package cymenia.simulation.calibration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import cymenia.infrastructure.dto.Station;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.TrainClassGroup;
import cymenia.timetable.dto.Trip;
import cymenia.units.Duration;
import cymenia.util.LoggerUtility;

public class CalibrationEvaluator {
	/**
	 * Trips must be grouped before the target maps are built, because buildAttributeMap walks only
	 * the trips in trainClassGroupMap; a group seen for the first time gets a new list, and later
	 * trains of that group append to it.
	 */
	public CalibrationEvaluator(DelayLogger[] target, List<AbstractTrainSimulator> trainList) {
		for(AbstractTrainSimulator train: trainList) {
			TrainClassGroup trainClassGroup = TrainClassGroup.getTrainClassGroup(train.getTrainDefinition().getTrainClass());
			List<Trip> tripList = trainClassGroupMap.get(trainClassGroup);
			if(tripList == null) {
				tripList = new ArrayList<Trip>();
				trainClassGroupMap.put(trainClassGroup, tripList);
			}
			tripList.add(train.getTripSection().getTrip());
		}
		arriveTargetAttributes = buildAttributeMap(target, CalibrationEvaluator.ARRIVE);
		departureTargetAttributes = buildAttributeMap(target, CalibrationEvaluator.DEPARTURE);
		logDelays(arriveTargetAttributes, departureTargetAttributes);
	}
	
	/**
	 * Stores the loggers and definitions under the given time, so a repeated time overwrites the
	 * earlier entry, then computes, records and logs the cost and returns it.
	 */
	public double log(Date time, DelayLogger[] delayLoggers, List<DisturbanceDefinition> disturbanceDefs) {
		delayLoggerMap.put(time, delayLoggers);
		disturbanceDefinitionMap.put(time, disturbanceDefs);
		double cost = calculateCostsForOperationalSimulation(delayLoggers, true);
		costMap.put(time, cost);
		logCostAndDisturbances(time, disturbanceDefs, cost);
		return cost;
	}
	
	/**
	 * Adds the arrival and departure costs from calculateCost, each between 0 and 1, so the sum
	 * lies between 0 and 2; isLog false skips the delay CSV line, as the derivative runs in
	 * Calibrator do.
	 */
	public double calculateCostsForOperationalSimulation(DelayLogger[] currentDelayLoggers, boolean isLog) {
		Map<TrainClassGroup, Map<Station, StatisticAttribute>> arriveDelayAttributes = buildAttributeMap(currentDelayLoggers, ARRIVE);
		Map<TrainClassGroup, Map<Station, StatisticAttribute>> departureDelayAttributes = buildAttributeMap(currentDelayLoggers, DEPARTURE);
		double cost = 0.0;
		
		cost += calculateCost(arriveDelayAttributes, arriveTargetAttributes);
		cost += calculateCost(departureDelayAttributes, departureTargetAttributes);
		if(isLog == true) {
			logDelays(arriveDelayAttributes, departureDelayAttributes);
		}
		return cost;
	}
	
	/**
	 * Builds one semicolon-separated line: time, cost, then for each definition its type, its
	 * group name or an empty field, and its distribution parameters, which are left out when it
	 * has no distribution.
	 */
	private void logCostAndDisturbances(Date time, List<DisturbanceDefinition> disturbanceDefs, double cost) {
		StringBuffer sb = new StringBuffer();
		sb.append(time.toString());
		sb.append(";");
		sb.append(cost);
		sb.append(";");
		for(DisturbanceDefinition def: disturbanceDefs) {
			sb.append(def.getType());
			sb.append(";");
			sb.append(def.getTrainClassGroup() == null ? "" : def.getTrainClassGroup().getName());
			sb.append(";");
			if(def.getDistributionDef() == null) {
				continue;
			}
			for(double para: def.getDistributionDef().getParameters()) {
				sb.append(para);
				sb.append(";");
			}
		}
		System.out.println();
		System.out.println(sb.toString());
		System.out.println();
		LOGGER_CSV_Cost_Disturbance.info(sb.toString());
	}
	
	/**
	 * Writes one CSV line with, for each group in the arrival totals, the mean delay in seconds,
	 * delay probability and count for arrivals and then for departures; a group without departure
	 * totals gets three empty fields.
	 */
	private void logDelays(Map<TrainClassGroup, Map<Station, StatisticAttribute>> arriveDelayAttributes, 
			Map<TrainClassGroup, Map<Station, StatisticAttribute>> departureDelayAttributes) {
		Map<TrainClassGroup, StatisticAttribute> totalArriveDelays = getTotalStatisticAttributes(arriveDelayAttributes);
		Map<TrainClassGroup, StatisticAttribute> totalDepartureDelays = getTotalStatisticAttributes(departureDelayAttributes);
		StringBuffer sb = new StringBuffer();
		for(TrainClassGroup group: totalArriveDelays.keySet()) {
			StatisticAttribute arrive = totalArriveDelays.get(group);
			StatisticAttribute departure = totalDepartureDelays.get(group);
			sb.append(group.getName());
			sb.append("_arrive;");
			sb.append(arrive.getMean().getTotalSeconds());
			sb.append(";");
			sb.append(arrive.getProbability());
			sb.append(";");
			sb.append(arrive.getCount());
			sb.append(";");
			
			sb.append(group.getName());
			sb.append("_departure;");
			if(departure != null) {
				sb.append(departure.getMean().getTotalSeconds());
				sb.append(";");
				sb.append(departure.getProbability());
				sb.append(";");
				sb.append(departure.getCount());
				sb.append(";");
			}else {
				sb.append(";;;");
			}
		}
		
		LOGGER_CSV_Delay.info(sb.toString());
	}
	
	/**
	 * The time must be one passed to log before; otherwise the map returns null and unboxing it
	 * throws NullPointerException.
	 */
	public double getCost(Date time) {
		return costMap.get(time).doubleValue();
	}
	
	/**
	 * Pools every non-null logger into one statistic per group and station, so several runs of the
	 * same trips add up. The delay at index k of a trip goes to the station of element k in the
	 * trip's first section; the first delay at a station creates the attribute and later ones are
	 * added to it.
	 */
	private Map<TrainClassGroup, Map<Station, StatisticAttribute>> buildAttributeMap(DelayLogger[] delayLoggers, int delayType) {
		Map<TrainClassGroup, Map<Station, StatisticAttribute>> map = new HashMap<TrainClassGroup, Map<Station, StatisticAttribute>>();
		for(DelayLogger logger: delayLoggers) {
			if(logger != null) {
				for(Map.Entry<TrainClassGroup, List<Trip>> entry: trainClassGroupMap.entrySet()) {
					Map<Station, StatisticAttribute> mapForTrainClassGroup = map.get(entry.getKey());
					if(mapForTrainClassGroup == null) {
						mapForTrainClassGroup = new HashMap<Station, StatisticAttribute>();
						map.put(entry.getKey(), mapForTrainClassGroup);
					}
					for(Trip trip: entry.getValue()) {
						Duration[] durations = logger.getDelays(trip.getNumber(), delayType);
						if(durations != null) {
							for(int elementIndex = 0; elementIndex < durations.length; elementIndex++) {
								Station station = trip.getTripSections().get(0)
										.getTripElements().get(elementIndex).getOperationalPoint().getElement().getStation();
								StatisticAttribute attribute = mapForTrainClassGroup.get(station);
								if(attribute == null) {
									attribute = new StatisticAttribute(durations[elementIndex]);
									mapForTrainClassGroup.put(station, attribute);
								}else {
									attribute.addDelay(durations[elementIndex]);
								}
							}
						}
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * For each station present in both maps, adds the squared difference of delay probabilities
	 * and the squared difference of mean delays scaled by half of maxDisturbanceInSecond, then
	 * returns half their average over stations. Example: probabilities 0.4 against 0.2 give 0.04,
	 * and a mean gap above the cap gives 1, so a single station yields 0.5 * 1.04 / 1 = 0.52.
	 */
	private double calculateCost(Map<TrainClassGroup, Map<Station, StatisticAttribute>> map, Map<TrainClassGroup, Map<Station, StatisticAttribute>> targetMap) {
		double cost = 0;
		double count = 0;
		for(TrainClassGroup trainClassGroup: map.keySet()) {
			for(Station station: map.get(trainClassGroup).keySet()) {
				StatisticAttribute attribute = map.get(trainClassGroup).get(station);
				StatisticAttribute refAttribute = targetMap.get(trainClassGroup).get(station);
				if(refAttribute == null) {
					// the target has no delays here: nothing to compare
					continue;
				}
				cost += Math.pow(attribute.getProbability() - refAttribute.getProbability(), 2);

				double differenceInSecond = Math.abs(attribute.getMean().getTotalSeconds() - refAttribute.getMean().getTotalSeconds());
				
				// Capping the gap at half the maximum disturbance keeps the scaled term at 1 or
				// below.
				if(differenceInSecond > DisturbanceDefinition.maxDisturbanceInSecond/2) {
					differenceInSecond = DisturbanceDefinition.maxDisturbanceInSecond/2;
				}

				cost += Math.pow(differenceInSecond/(DisturbanceDefinition.maxDisturbanceInSecond/2), 2);
				count++;
			}
		}
		return 0.5 * cost / count;
	}
	
	/**
	 * Merges all stations of a group into one attribute by weighting each station's probability
	 * and mean by its count, which gives back its delayed count and total delay; the int cast
	 * drops any fractional part of the summed delayed count.
	 */
	private Map<TrainClassGroup, StatisticAttribute> getTotalStatisticAttributes(Map<TrainClassGroup, Map<Station, StatisticAttribute>> delayAttributes){
		Map<TrainClassGroup, StatisticAttribute> result = new HashMap<TrainClassGroup, StatisticAttribute>();
		for(Map.Entry<TrainClassGroup, Map<Station, StatisticAttribute>> entry: delayAttributes.entrySet()) {
			int count = 0;
			double delayCount = 0;
			double delayInSeconds = 0;
			for(StatisticAttribute attribute: entry.getValue().values()) {
				count += attribute.getCount();
				delayCount += attribute.getProbability() * attribute.getCount();
				delayInSeconds += attribute.getMean().getTotalSeconds() * attribute.getCount();
			}
			result.put(entry.getKey(), new StatisticAttribute(Duration.fromTotalSecond(delayInSeconds), (int)delayCount, count));
		}
		return result;
	}
	
	private Map<Date, DelayLogger[]> delayLoggerMap = new LinkedHashMap<Date, DelayLogger[]>();
	private Map<Date, List<DisturbanceDefinition>> disturbanceDefinitionMap = new LinkedHashMap<Date, List<DisturbanceDefinition>>();
	private Map<Date, Double> costMap = new LinkedHashMap<Date, Double>();
	private Map<TrainClassGroup, List<Trip>> trainClassGroupMap = new HashMap<TrainClassGroup, List<Trip>>();
	/**
	 * Target statistics built once in the constructor and used as the reference in every cost
	 * calculation.
	 */
	private Map<TrainClassGroup, Map<Station, StatisticAttribute>> arriveTargetAttributes = new HashMap<TrainClassGroup, Map<Station, StatisticAttribute>>();
	private Map<TrainClassGroup, Map<Station, StatisticAttribute>> departureTargetAttributes = new HashMap<TrainClassGroup, Map<Station, StatisticAttribute>>();
	
	private final static int ARRIVE = 1;
	private final static int DEPARTURE = 2;
	
	private static final Logger LOGGER_CSV_Delay = LoggerUtility.getLogger("Calibration_CSV_Delay", true);
	private static final Logger LOGGER_CSV_Cost_Disturbance = LoggerUtility.getLogger("Calibration_CSV_Cost_Disturbance", true);
}
