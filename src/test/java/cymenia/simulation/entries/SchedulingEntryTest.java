/*
 * Composes a two-stop trip from A to B for class IC1, asks for its minimum running times,
 * simulates it, and checks the simulated departure, arrival and dwell against those minimums and
 * the schedule.
 */
package cymenia.simulation.entries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.timetable.dto.EntryInfo;
import cymenia.units.Time;

/**
 * A trip composed through the scheduling entry, then simulated.
 */
public class SchedulingEntryTest {

	@Test
	public void composedTripRunsNoFasterThanItsMinimumRunningTime() {
		String sample = TimetableSimulationEntryTest.SAMPLE;
		SchedulingEntry se = new Py4JGateway().createSchedulingEntry(sample + "Demo/v1", sample + "rollingstock");
		List<EntryInfo> stops = List.of(se.createEntry("A", "2", "2-E", 9 * 3600, 0, 0),
				se.createEntry("B", "1", "W-1", 9 * 3600 + 300, 60, 30));
		// One value per stop: the first stop has no running time before it, so it gets 0, and the
		// run to B takes more than 60 s.
		int[] minRunningTimes = se.getMinRunningTime(stops, "IC1");
		assertEquals(0, minRunningTimes[0]);
		assertTrue(minRunningTimes[1] > 60);
		se.createTrip(stops, "4001", "IC1");

		TimetableSimulationEntry result = se.simulate();
		assertEquals("4001", result.getUtilities().getTrips(-1, -1).get(0).getNumber());
		// Trip index 0 is the single trip created here.
		Time[] arrive = se.getArriveTimes(0, result);
		Time[] depart = se.getDepartureTimes(0, result);
		assertEquals(Time.getInstance(9, 0, 0), depart[0]);
		assertTrue(arrive[1].getDifference(depart[0]).getTotalSeconds() >= minRunningTimes[1]);
		assertTrue(arrive[1].compareTo(Time.getInstance(9, 4, 0)) <= 0, "on time by the schedule");
		// The dwell at B equals the 60 passed to createEntry for that stop, within 1 ms.
		assertEquals(60.0, depart[1].getDifference(arrive[1]).getTotalSeconds(), 1e-3);
	}
}
