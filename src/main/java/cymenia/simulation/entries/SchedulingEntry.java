/*
 * Builds a scheduling facade over parsed infrastructure, rolling stock and, optionally, timetable
 * data. The path-based getInstance overloads parse each file into a service utility and pass the
 * utilities to the three-utility factory. That factory wraps them in EntryUtilities and builds two
 * route graphs: one over aggregated station routes linked to their successor routes, and one over
 * stations linked through routes that reach another station. Most queries delegate to
 * EntryUtilities, and the station graph is passed along for train-group sequence searches. The
 * course, running-time and trip methods turn an ordered list of EntryInfo stops into a trip
 * section and evaluate or store it.
 */
package cymenia.simulation.entries;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.path.dto.AggregatedStationRoute;
import cymenia.infrastructure.path.dto.StationRoute;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.service.ServiceUtility;
import cymenia.infrastructure.utilities.GraphObject;
import cymenia.infrastructure.utilities.RouteSearcher;
import cymenia.parser.railsys7.infrastructure.InfrastructureParser;
import cymenia.parser.railsys7.rollingstock.RollingStockParser;
import cymenia.parser.railsys7.timetable.TimetableParser;
import cymenia.parser.railsys7.timetable.TrainInfo;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.timetable.dto.EntryInfo;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.scheduling.TrainGroupStationSequence;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Duration;
import cymenia.units.Time;

public class SchedulingEntry {
	private EntryUtilities utilities;
	private RouteSearcher routeSearcherAG;
	private RouteSearcher routeSearcherStation;

	/**
	 * Parses only infrastructure and rolling stock, so the resulting utilities hold a null
	 * timetable service utility.
	 */
	public static SchedulingEntry getInstance(String infraPath, String rsPath) {
		return getInstance(infraPath, rsPath, null);
	}

	/**
	 * Infrastructure and rolling stock are parsed before the timetable, whose parser receives both
	 * utilities.
	 */
	public static SchedulingEntry getInstance(String infraPath, String rsPath, String ttPath) {
		Path path = Paths.get(infraPath);
		IInfrastructureServiceUtility infraUtil = new ServiceUtility();
		InfrastructureParser infraParser = InfrastructureParser.getInstance(path, infraUtil);
		infraParser.parse();

		path = Paths.get(rsPath);
		IRollingStockServiceUtility rsUtil = new cymenia.rollingstock.service.ServiceUtility();
		RollingStockParser rollingStockParser = RollingStockParser.getInstance(path, rsUtil);
		rollingStockParser.parse();

		if (ttPath != null) {
			path = Paths.get(ttPath);
			ITimetableServiceUtility ttUtil = new cymenia.timetable.service.ServiceUtility();
			TimetableParser timetableParser = TimetableParser.getInstance(path, ttUtil, infraUtil, rsUtil);
			timetableParser.parse();
			return SchedulingEntry.getInstance(infraUtil, rsUtil, ttUtil);
		} else
			return SchedulingEntry.getInstance(infraUtil, rsUtil, null);
	}

	public static SchedulingEntry getInstance(IInfrastructureServiceUtility infraUtil,
			IRollingStockServiceUtility rsUtil, ITimetableServiceUtility ttUtility) {
		SchedulingEntry entry = new SchedulingEntry();
		entry.utilities = new EntryUtilities(infraUtil, rsUtil, ttUtility);

		// generate route searcher
		ArrayList<GraphObject> aggregatedStationRoutes = new ArrayList<GraphObject>();
		// Stations are held as GraphObject so the same collection can seed a RouteSearcher.
		Collection<GraphObject> stations = new ArrayList<GraphObject>();
		stations.addAll(infraUtil.getNetworkService().allStations());
		// Gathers the aggregated routes of every station into one node list for the route-level
		// graph.
		for (Station station : infraUtil.getNetworkService().allStations()) {
			aggregatedStationRoutes.addAll(infraUtil.getNetworkService().findAggregatedStationRoutes(station));
		}

		entry.routeSearcherAG = new RouteSearcher(aggregatedStationRoutes);
		// Edges are added in a second pass, after every route has already been given to the
		// searcher as a node.
		for (GraphObject obj : aggregatedStationRoutes) {
			AggregatedStationRoute route = (AggregatedStationRoute) obj;
			List<AggregatedStationRoute> routeList = infraUtil.getNetworkService().findNextAggregatedStationRoutes(route);

			for (AggregatedStationRoute toRoute : routeList) {
				entry.routeSearcherAG.addRelation(route, toRoute);
			}
		}

		entry.routeSearcherStation = new RouteSearcher(stations);
		// A station gets one relation per aggregated route that reaches another station.
		for (GraphObject obj : stations) {
			Station station = (Station) obj;
			List<AggregatedStationRoute> routeList = infraUtil.getNetworkService().findAggregatedStationRoutes(station);
			for (AggregatedStationRoute route : routeList) {
				Station toStation = route.findToStation();
				// Routes whose findToStation returns null add no edge, so routes ending outside
				// any station do not link stations.
				if (toStation != null)
					entry.routeSearcherStation.addRelation(station, route.findToStation());
			}
		}
		return entry;
	}

	public EntryUtilities getUtilities() {
		return this.utilities;
	}

	public void initialzeTimeTableService() {
		this.utilities.initialzeTimeTableService();
	}

	public TimetableSimulationEntry simulate() {
		return TimetableSimulationEntry.simulate(this.utilities);
	}

	public List<Station> getAllStations() {
		return this.utilities.getAllStations();
	}

	public List<TrainClass> getAllTrainClasses() {
		return this.utilities.getAllTrainClasses();
	}

	public List<TrainDefinition> getTrainDefinitionsByClass(String className) {
		return this.utilities.getTrainDefinitionsByClass(className);
	}

	public List<String> getStationRoutes(String stationName) {
		return getStationRoutes(stationName, null, null);
	}

	public StationRoute findStationRoute(String stationName, String routeName) {
		return utilities.findStationRoute(stationName, routeName);
	}

	public List<String> getStationRoutes(String stationName, String stationNameFrom, String stationNameTo) {
		return this.utilities.getStationRoutes(stationName, stationNameFrom, stationNameTo);
	}

	public List<TrainGroupStationSequence> findTrainGroupStationSequences(String startName, String endName) {
		return findTrainGroupStationSequences(startName, endName, null, null);
	}

	public List<TrainGroupStationSequence> findTrainGroupStationSequences(String startName, String endName,
			String startTrackIdInReverse, String endTrackIdInReverse) {
		// Uses the station-level graph, not the aggregated route graph.
		return this.utilities.findTrainGroupStationSequences(this.routeSearcherStation, startName, endName, startTrackIdInReverse, endTrackIdInReverse);
	}

	public List<IOperationalPoint> getOperationalPoints(String stationName) {
		return this.utilities.getOperationalPoints(stationName);
	}
	
	public List<IOperationalPoint> findOperationalPointsByStationRoute(String stationName, String stationRouteName) {
		return this.utilities.findOperationalPointsByStationRoute(stationName, stationRouteName);
	}

	/**
	 * Departure is given in whole seconds, and dwell and minimum dwell in possibly fractional
	 * seconds. The fourth argument is always passed as an empty string.
	 */
	public EntryInfo createEntry(String station_Name, String stop_Name, String station_route_name, int departure_time_seconds, double dwell_seconds, double min_dwell_seconds) {
		return EntryInfo.create(station_Name, stop_Name, station_route_name, "", Time.getInstance(departure_time_seconds), 
				Duration.fromTotalSecond(dwell_seconds), Duration.fromTotalSecond(min_dwell_seconds));
	}

	/**
	 * Looks up the train definition by its type code, builds a trip section for it from the
	 * entries, and computes the course with the minimum-running-time calculator.
	 */
	public Course calculateCourseWithMinRunningTime(List<EntryInfo> entries, String trainTypeName) {
		TrainDefinition trainDef = utilities.getTrainDefinitionByCode(trainTypeName);

		TrainInfo trainInfo = new TrainInfo("", trainTypeName);
		for (EntryInfo entryInfo : entries) {
			trainInfo.addEntry(entryInfo);
		}
		
		TripSection tripSection = utilities.createTripSection(trainDef, entries);
		return TrainRunPredictor.buildCourse(tripSection, trainDef, Utilities.MIN_CALCULATOR);
	}

	/**
	 * Slot 0 stays 0, and slot i+1 holds the whole seconds between the arrival dynamics at entry
	 * i+1 and entry i. For example, arrival times of 0 s, 120 s and 300 s give {0, 120, 180}. The
	 * cast truncates fractions. This relies on the dynamics list having at least as many elements
	 * as there are entries. With a single entry the loop never runs and the result is {0}.
	 */
	public int[] getMinRunningTime(List<EntryInfo> entries, String trainTypeName) {
		int[] min_runing_time_seconds = new int[entries.size()];
		Course course = calculateCourseWithMinRunningTime(entries, trainTypeName);

		List<TrainDynamics> dynamics = getRunningDynamics(entries, course, true);

		for (int i = 0; i < entries.size() - 1; i++) {
			min_runing_time_seconds[i + 1] = (int) dynamics.get(i + 1).getTime().getDifference(dynamics.get(i).getTime())
					.getTotalSeconds();
		}
		return min_runing_time_seconds;
	}

	/**
	 * A trip section is built without a train definition only to get the ordered trip elements.
	 * For each element, this takes the course dynamics at its operational point: arrival when
	 * isArrive is true, otherwise departure.
	 */
	public List<TrainDynamics> getRunningDynamics(List<EntryInfo> entries, Course course, boolean isArrive) {
		List<TrainDynamics> dynamics = new ArrayList<TrainDynamics>();

		TripSection tripSection = utilities.createTripSection(null, entries);

		for (TripElement elem : tripSection.getTripElements()) {
			TrainDynamics dynamic = course.getDynamicsByFirstObject(elem.getOperationalPoint(), isArrive);
			dynamics.add(dynamic);
		}
		return dynamics;
	}

	/**
	 * The trip takes its number and pattern from TrainInfo. The trip section built from the
	 * entries is then stored through the timetable service, so getTimeTableServiceUtility must
	 * return non-null here.
	 */
	public Trip createTrip(List<EntryInfo> entries, String trainNum, String trainTypeNum) {
		TrainInfo trainInfo = new TrainInfo(trainNum, trainTypeNum);

		TrainDefinition trainDef = utilities.getTrainDefinitionByCode(trainInfo.getTrainTypeNumber());

		Trip trip = Trip.createTrip(trainInfo.getNumber(), trainInfo.getPattern());
		for (EntryInfo entryInfo : entries) {
			trainInfo.addEntry(entryInfo);
		}

		TripSection tripSection = utilities.createTripSection(trainDef, entries);
		trip.addTripSection(tripSection);

		this.utilities.getTimeTableServiceUtility().getTimetableService().storeTrip(trip);
		return trip;
	}

	/**
	 * The index selects a train simulator. Because the map is a LinkedHashMap, times[k] is the
	 * deviation-adjusted arrival at the k-th trip element.
	 */
	public Time[] getArriveTimes(int index, TimetableSimulationEntry simEntry) {
		LinkedHashMap<String, Time[]> arriveDepartures = simEntry.getArriveDepatures(index);
		Time[] times = new Time[arriveDepartures.size()];
		int idx = 0;
		for (Map.Entry<String, Time[]> entry : arriveDepartures.entrySet()) {
			times[idx] = entry.getValue()[0];
			idx++;
		}
		return times;
	}

	/**
	 * Same as getArriveTimes, but takes element 1 of each pair, the departure time.
	 */
	public Time[] getDepartureTimes(int index, TimetableSimulationEntry simEntry) {
		LinkedHashMap<String, Time[]> arriveDepartures = simEntry.getArriveDepatures(index);
		Time[] times = new Time[arriveDepartures.size()];
		int idx = 0;
		for (Map.Entry<String, Time[]> entry : arriveDepartures.entrySet()) {
			times[idx] = entry.getValue()[1];
			idx++;
		}
		return times;
	}
}
