/*
 * Holds a SingleSimulationManager together with the EntryUtilities whose services it was built
 * from, and reads results after a run. The static simulate factory builds the manager from
 * existing utilities, runs it and closes the dispatching system. The static getInstance factory
 * parses all three files but does not run the simulation. The result readers add each train
 * simulator's arrival and departure deviations to the planned trip-element times, or list its
 * course points. main exposes a new instance with both fields null through a Py4J gateway server.
 */
package cymenia.simulation.entries;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import py4j.GatewayServer;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.service.ServiceUtility;
import cymenia.parser.railsys7.infrastructure.InfrastructureParser;
import cymenia.parser.railsys7.rollingstock.RollingStockParser;
import cymenia.parser.railsys7.timetable.TimetableParser;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.logs.InfrastructureOccupancyAndPendingLogger;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Duration;
import cymenia.units.Time;

public class TimetableSimulationEntry {

	private EntryUtilities utilities;
	private SingleSimulationManager simulator;

	/**
	 * All three paths are required; a null ttPath makes Paths.get throw.
	 */
	static TimetableSimulationEntry getInstance(String infraPath, String rsPath, String ttPath) {
		TimetableSimulationEntry entry = new TimetableSimulationEntry();
		Path path = Paths.get(infraPath);
		IInfrastructureServiceUtility infraUtil = new ServiceUtility();
		InfrastructureParser infraParser = InfrastructureParser.getInstance(path, infraUtil);
		infraParser.parse();

		path = Paths.get(rsPath);
		IRollingStockServiceUtility rsUtil = new cymenia.rollingstock.service.ServiceUtility();
		RollingStockParser rollingStockParser = RollingStockParser.getInstance(path, rsUtil);
		rollingStockParser.parse();

		path = Paths.get(ttPath);
		ITimetableServiceUtility ttUtil = new cymenia.timetable.service.ServiceUtility();
		TimetableParser timeTableParser = TimetableParser.getInstance(path, ttUtil, infraUtil, rsUtil);
		timeTableParser.parse();

		entry.utilities = new EntryUtilities(infraUtil, rsUtil, ttUtil);
		entry.simulator = SingleSimulationManager.getInstance(infraUtil, rsUtil, ttUtil);
		return entry;
	}

	static TimetableSimulationEntry simulate(EntryUtilities utilities) {
		TimetableSimulationEntry entry = new TimetableSimulationEntry();
		entry.utilities = utilities;
		entry.simulator = SingleSimulationManager.getInstance(utilities.getInfraServiceUtility(),
				utilities.getRollingStockServiceUtility(), utilities.getTimeTableServiceUtility());
		// The dispatching system is closed once run returns. The readers below only use loggers
		// and train simulators.
		entry.simulator.run();
		entry.simulator.getDispatchingSystem().close();
		return entry;
	}
	
	public EntryUtilities getUtilities() {
		return this.utilities;
	}
	
	public SingleSimulationManager getSimulator() {
		return this.simulator;
	}

	/**
	 * Acts on the simulator argument rather than the field, using whole hours. For example, 6 and
	 * 9 give 06:00:00 to 09:00:00.
	 */
	public void setSimulationTime(SingleSimulationManager simulator, int startHour, int endHour) {
		simulator.setTimePeriod(Time.getInstance(startHour, 0, 0), Time.getInstance(endHour, 0, 0));
	}

	@Deprecated
	public Collection<InfrastructureElement> getAllInfrastructureElements(){
		return this.utilities.getAllInfrastructureElements();
	}
	/**
	 * Only tracks have an occupancy map here; any other element yields null.
	 */
	public TreeMap<Double, Duration> getOccupancyMap(SingleSimulationManager simulator, InfrastructureElement element) {
		InfrastructureOccupancyAndPendingLogger logger = simulator.getInfrastructureSimulator().getOccupancyAndPendingLogger();
		if (element instanceof Track) 
			return logger.getOccupancyMap((Track) element);
		return null;
	}
	
	@Deprecated
	public Collection<AbstractTrainSimulator> getAllTrains(SingleSimulationManager simulator) {
		return simulator.getTrainSimulators();
	}

	@Deprecated
	public TreeMap<String, String[]> getArriveDepatures(SingleSimulationManager simulator, int index) {
		TreeMap<String, String[]> results = new TreeMap<String, String[]>();

		AbstractTrainSimulator trainSimulator = simulator.getTrainSimulators().get(index);
		List<TripElement> tripElements = trainSimulator.getTripSection().getTripElements();

		Duration[] arriveDevs = trainSimulator.getArriveDeviations();
		Duration[] departureDevs = trainSimulator.getDepartureDeviations();
		int i = 0;
		for (TripElement tripElement : tripElements) {
			String[] value = { tripElement.getArriveTime().add(arriveDevs[i]).toString(),
					tripElement.getDepartureTime().add(departureDevs[i]).toString() };
			results.put(tripElement.toString(), value);
			i++;
		}
		return results;
	}

	@Deprecated
	public LinkedHashMap<String, Time[]> getArriveDepatures(int index) {
		LinkedHashMap<String, Time[]> results = new LinkedHashMap<String, Time[]>();

		AbstractTrainSimulator trainSimulator = simulator.getTrainSimulators().get(index);
		List<TripElement> tripElements = trainSimulator.getTripSection().getTripElements();

		Duration[] arriveDevs = trainSimulator.getArriveDeviations();
		Duration[] departureDevs = trainSimulator.getDepartureDeviations();
		int i = 0;
		for (TripElement tripElement : tripElements) {
			Time[] value = { tripElement.getArriveTime().add(arriveDevs[i]),
					tripElement.getDepartureTime().add(departureDevs[i]) };
			results.put(tripElement.toString(), value);
			i++;
		}
		return results;
	}

	@Deprecated
	public List<Double[]>  getCourse(SingleSimulationManager simulator, int index) {
		List<Double[]> results = new ArrayList<Double[]>();
		AbstractTrainSimulator trainSimulator = simulator.getTrainSimulators().get(index);
		List<DiscretePoint> course = trainSimulator.getWholeCoursePoints();
		for (DiscretePoint point : course) {
			results.add(new Double[] { point.getDistance().getMeter(), point.getVelocity().getKilometerPerHour(),
					point.getDuration().getTotalSeconds() });
		}
		return results;
	}

	public static void main(String[] args) {
		// The exposed instance has null utilities and simulator. Only methods that take a
		// SingleSimulationManager argument work on it directly.
		GatewayServer gatewayServer = new GatewayServer(new TimetableSimulationEntry());
		gatewayServer.start();
		System.out.println("Gateway Server Started");
	}
}
