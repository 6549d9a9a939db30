package cymenia.simulation.entries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.simulation.SingleSimulationManager;
import cymenia.units.Time;

/**
 * The timetable entry as a Python caller of the gateway uses it: period in hours, run, then results by train index.
 */
public class TimetableSimulationEntryTest {

	static final String SAMPLE = "src/test/resources/sample/railsys/";

	@Test
	public void runsThePeriodAndAnswersTimesCourseAndOccupancy() {
		TimetableSimulationEntry entry = new Py4JGateway().createTimetableSimulationEntry(SAMPLE + "Demo/v1",
				SAMPLE + "rollingstock", SAMPLE + "timetable");
		SingleSimulationManager sim = entry.getSimulator();
		entry.setSimulationTime(sim, 8, 9);
		sim.run();
		assertEquals(4, sim.getTrainSimulators().size());

		int i = 0;
		while (!sim.getTrainSimulators().get(i).getTrain().getNumber().equals("2001"))
			i++;
		// 2001 leaves A on time, arrives at B and leaves it after its stop
		TreeMap<String, String[]> times = entry.getArriveDepatures(sim, i);
		assertEquals(2, times.size());
		assertEquals("08:00:00", times.firstEntry().getValue()[1]);
		Time arriveB = Time.fromString(times.lastEntry().getValue()[0]);
		assertTrue(arriveB.compareTo(Time.getInstance(8, 0, 0)) > 0);
		assertEquals(30.0, Time.fromString(times.lastEntry().getValue()[1]).getDifference(arriveB).getTotalSeconds(), 1e-3);

		List<Double[]> course = entry.getCourse(sim, i);
		assertTrue(course.stream().mapToDouble(p -> p[0]).sum() > 2000);

		// the stop track at B was occupied; occupancy maps are for tracks only
		Track stopTrack = (Track) ((InfrastructureObject) entry.getUtilities().getOperationalPoints("B").get(0)).getElement();
		assertTrue(entry.getOccupancyMap(sim, stopTrack).values().stream().anyMatch(d -> d.getTotalSeconds() > 0));
		InfrastructureElement other = entry.getUtilities().getAllInfrastructureElements().stream()
				.filter(e -> !(e instanceof Track)).findFirst().get();
		assertNull(entry.getOccupancyMap(sim, other));
	}
}
