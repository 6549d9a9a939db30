/*
 * Builds an operational simulation of the sample network through the gateway, defines one running
 * time extension for the FRz group at station A, and runs two disturbed runs plus one undisturbed
 * run. For each disturbed run it checks that trip 2001 drew an extension and trips 1002 and 3001
 * drew nothing. It also checks that 2001 reaches B later than without disturbances, while 3001
 * keeps its undisturbed delay.
 */
package cymenia.simulation.entries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.dto.Station;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.disturbances.DisturbancesForSingleSimulation;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.TrainClassGroup;
import cymenia.timetable.dto.Trip;

/**
 * Running time extensions leaving A for the FRz trains, drawn for two runs.
 */
public class OperationalSimulationEntryTest {

	@Test
	public void disturbedRunsHitOnlyTheGroupAtTheStation() {
		String sample = TimetableSimulationEntryTest.SAMPLE;
		OperationalSimulationEntry op = new Py4JGateway().createOperationalSimulationEntry(sample + "Demo/v1",
				sample + "rollingstock", sample + "timetable");
		List<TrainClassGroup> groups = op.buildTrainClassGroups(op.getUtilities().getAllTrainClasses());
		// The group is taken by position; the name check right after fails first if the order of
		// the groups built from the train classes changes.
		TrainClassGroup frz = groups.get(3);
		assertEquals("FRz", frz.getName());
		Station a = op.getAllStations().stream().filter(s -> s.getName().equals("A")).findFirst().get();
		// The exponential distribution gets the single parameter 60.0, and the definition binds it
		// to the FRz group and station A.
		DisturbanceDefinition extension = op.createDisturbanceDefinition(2,
				op.createExpDist("ExponentialDistribution", List.of(60.0)), frz, a);

		// Two runs over 0 to 24 * 3600 = 86400 s, the whole day; the returned array holds one
		// delay log per run.
		DelayLogger[] logs = op.simulate(List.of(extension), 2, 0, 24 * 3600);
		// The undisturbed run is the baseline that each disturbed run's delays are compared
		// against.
		DelayLogger plain = op.simulateWithoutDisturbances();

		assertEquals(2, logs.length);
		// Trips are keyed by number so the checks below can name them; Collectors.toMap throws
		// IllegalStateException if two trips share a number.
		Map<String, Trip> trips = op.getUtilities().getTrips(-1, -1).stream()
				.collect(Collectors.toMap(Trip::getNumber, t -> t));
		for (int run = 0; run < logs.length; run++) {
			assertNotNull(logs[run], "run " + run + " ends with every train terminated");
			// Disturbances are looked up by run index, so the draw of each run is checked on its
			// own.
			DisturbancesForSingleSimulation drawn = op.getDisturbances(run);
			assertNotNull(drawn.getDisturbanceMapByTrip(trips.get("2001")).get(DisturbanceType.RUNNINGTIME_EXTENSION).get(0));
			assertNull(drawn.getDisturbanceMapByTrip(trips.get("1002")), "1002 leaves B");
			assertNull(drawn.getDisturbanceMapByTrip(trips.get("3001")), "3001 is of class S");
			// Strictly later: the drawn extension must add time to 2001's run, so equal delays
			// would fail.
			assertTrue(arrivalDelayAtB(logs[run], "2001") > arrivalDelayAtB(plain, "2001"));
			// 3001 carries no disturbance, so its arrival delay at B must match the undisturbed
			// run to within 1e-6 s.
			assertEquals(arrivalDelayAtB(plain, "3001"), arrivalDelayAtB(logs[run], "3001"), 1e-6);
		}
	}

	/**
	 * Arrival delay in seconds of the named train at stop index 1, the second stop of its trip.
	 */
	private static double arrivalDelayAtB(DelayLogger log, String train) {
		return log.getDelay(train, 1, DelayLogger.ARRIVEDELAY).getTotalSeconds();
	}
}
