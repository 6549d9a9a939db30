/*
 * Runs the operational simulation of the RailSys sample through the Py4J gateway, with an
 * exponentially distributed entry delay. It checks that each run yields one DelayLogger and that
 * each trip's arrival delay at its first element equals the entry delay drawn for it, while the
 * undisturbed run has none. It also checks that two runs draw different delays. A second test
 * builds the MultipleSimulationManager directly from the entry's service utilities and checks that
 * a dispatching system set before start is the very one each single simulator uses.
 */
package cymenia.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.NoneDispatchingSystem;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.entries.EntryUtilities;
import cymenia.simulation.entries.OperationalSimulationEntry;
import cymenia.simulation.entries.Py4JGateway;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.dto.Trip;

/**
 * Operational simulation of the sample: several runs with random entry delays, one delay log each.
 */
public class MultipleSimulationTest {

	@Test
	public void disturbedRunsGiveOneDelayLogEachAndDisturbancesChangeTheDelays() {
		String sample = SingleSimulationTest.SAMPLE;
		// The entry gets the infrastructure variant, rolling stock and timetable folders of the
		// shared sample.
		OperationalSimulationEntry entry = new Py4JGateway().createOperationalSimulationEntry(sample + "Demo/v1",
				sample + "rollingstock", sample + "timetable");
		DisturbanceDefinition entryDelay = entry.createDisturbanceDefinition(DisturbanceType.ENTRY_DELAY.getValue(),
				entry.createExpDist("ExponentialDistribution", List.of(60.0)), null, null);

		// Three runs are asked for, so three loggers are expected back.
		DelayLogger[] logs = entry.simulate(List.of(entryDelay), 3, 0, 24 * 3600);

		assertEquals(3, logs.length);
		// The run without disturbances is the reference: every trip arrives on time there.
		DelayLogger undisturbed = entry.simulateWithoutDisturbances();
		List<Trip> trips = entry.getUtilities().getTrips(-1, -1);
		// All four stored trips of the sample are simulated.
		assertEquals(4, trips.size());
		for (int run = 0; run < logs.length; run++) {
			assertNotNull(logs[run], "run " + run + " ends with every train terminated");
			for (Trip trip : trips) {
				// The first ENTRY_DELAY disturbance drawn for this trip in this run.
				Disturbance disturbance = entry.getDisturbances(run).getDisturbanceMapByTrip(trip)
						.get(DisturbanceType.ENTRY_DELAY).get(0);
				// the train enters late by its entry delay, where it would have been on time
				assertEquals(0.0, undisturbed.getDelay(trip.getNumber(), 0, DelayLogger.ARRIVEDELAY).getTotalSeconds(), 1e-6);
				// The delay at element 0 matches the drawn duration within 1e-3 s.
				assertEquals(disturbance.getDuration().getTotalSeconds(),
						logs[run].getDelay(trip.getNumber(), 0, DelayLogger.ARRIVEDELAY).getTotalSeconds(), 1e-3,
						trip.getNumber() + " run " + run);
				assertTrue(disturbance.getDuration().getTotalSeconds() > 0);
			}
		}
		// Runs 0 and 1 differ at the second element of 1001, so each run draws its own delays.
		assertNotEquals(logs[0].getDelay("1001", 1, DelayLogger.ARRIVEDELAY).getTotalSeconds(),
				logs[1].getDelay("1001", 1, DelayLogger.ARRIVEDELAY).getTotalSeconds());
	}

	@Test
	public void theDispatchingSystemSetOnTheManagerDispatchesEveryRun() {
		String sample = SingleSimulationTest.SAMPLE;
		OperationalSimulationEntry entry = new Py4JGateway().createOperationalSimulationEntry(sample + "Demo/v1",
				sample + "rollingstock", sample + "timetable");
		DisturbanceDefinition entryDelay = entry.createDisturbanceDefinition(DisturbanceType.ENTRY_DELAY.getValue(),
				entry.createExpDist("ExponentialDistribution", List.of(60.0)), null, null);
		EntryUtilities u = entry.getUtilities();
		MultipleSimulationManager manager = MultipleSimulationManager.getInstance(u.getInfraServiceUtility(),
				u.getRollingStockServiceUtility(), u.getTimeTableServiceUtility(), List.of(entryDelay), 2);
		DispatchingSystem dispatching = NoneDispatchingSystem.getInstance();
		// The dispatching system is set before start, so every run uses it.
		manager.setDispatchingSystem(dispatching);

		manager.start();

		assertNotNull(dispatching.getTrainRunPredictor(), "initialized by the runs");
		for (int run = 0; run < 2; run++) {
			// Each run holds the same instance, not a copy.
			assertSame(dispatching, manager.getSingleSimulator(run).getDispatchingSystem());
			assertNotNull(manager.getLoggers()[run], "run " + run + " ends with every train terminated");
		}
	}
}
