/*
 * Runs the sample timetable once in runSample, the way the gateway's timetable entry runs it, and
 * checks the result from several sides: every train terminates, the delay logger agrees with each
 * train's own deviations, speed courses and track occupancy look plausible, blocking time
 * stairways are well ordered, and the interlocking orders two trains over switch W1. The static
 * entry, simulator and trains map are filled once and read by most tests. Tests that change a
 * period or reset a run build their own simulator through newSimulator. The allocation test
 * occupies and releases shared allocations, ending each in the state it found it.
 */
package cymenia.simulation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.entries.Py4JGateway;
import cymenia.simulation.entries.TimetableSimulationEntry;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.infrastructure.IInfrastructureElementAllocation;
import cymenia.simulation.infrastructure.MovingBlockResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.FDTrainSimulator;
import cymenia.simulation.train.MBTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * The timetable simulation of the sample, run once the way the gateway's timetable entry runs it.
 */
public class SingleSimulationTest {

	/**
	 * Relative to the working directory: the sample network, rolling stock and timetable folders
	 * are resolved from here.
	 */
	static final String SAMPLE = "src/test/resources/sample/railsys/";

	private static TimetableSimulationEntry entry;
	private static SingleSimulationManager simulator;
	/**
	 * Keyed by train number, so a second train with the same number would replace the first; the
	 * size check of 4 therefore also shows the numbers are distinct.
	 */
	private static final Map<String, AbstractTrainSimulator> trains = new HashMap<>();

	@BeforeAll
	static void runSample() {
		entry = new Py4JGateway().createTimetableSimulationEntry(SAMPLE + "Demo/v1", SAMPLE + "rollingstock",
				SAMPLE + "timetable");
		simulator = entry.getSimulator();
		// The map is filled only after run returns, so it holds the train simulators of the
		// finished run.
		simulator.run();
		for (AbstractTrainSimulator train : simulator.getTrainSimulators())
			trains.put(train.getTrain().getNumber(), train);
	}

	@Test
	public void timetableRunEndsWithEveryTrainTerminated() {
		assertEquals(SingleSimulationManager.TERMINATED, simulator.getStatus());
		// The four trains are 1001, 1002, 2001 and 3001, as the whole-day run in the period test
		// lists them.
		assertEquals(4, trains.size());
		DelayLogger delays = simulator.getDelayLogger();
		assertNotNull(delays);
		// An index loop rather than for-each, because getArriveDepatures and getCourse take the
		// train's position in the simulator's list.
		for (int i = 0; i < simulator.getTrainSimulators().size(); i++) {
			AbstractTrainSimulator train = simulator.getTrainSimulators().get(i);
			assertEquals(SimpleTrain.TERMINATED, train.getTrain().getStatus(), train + " terminated");
			// every stop reached and left
			for (int k = 0; k < train.getTripSection().getTripElements().size(); k++) {
				assertNotNull(train.getArriveDeviations()[k]);
				assertNotNull(train.getDepartureDeviations()[k]);
			}
			TreeMap<String, String[]> times = entry.getArriveDepatures(simulator, i);
			// One arrival/departure entry per trip element of the train.
			assertEquals(train.getTripSection().getTripElements().size(), times.size());
			// The delay logger must hold exactly the deviations the train simulator recorded,
			// element by element.
			assertArrayEquals(train.getArriveDeviations(),
					delays.getDelays(train.getTrain().getNumber(), DelayLogger.ARRIVEDELAY));
			assertArrayEquals(train.getDepartureDeviations(),
					delays.getDelays(train.getTrain().getNumber(), DelayLogger.DEPARTUREDELAY));

			// the course: increments of distance, speed and time; the train stands at its last stop
			List<Double[]> course = entry.getCourse(simulator, i);
			// Course points hold increments, so distance and time are summed here; point[1] is the
			// speed itself.
			double meters = 0, seconds = 0;
			boolean stoppedAtLastStop = false;
			for (Double[] point : course) {
				meters += point[0];
				seconds += point[2];
				// Speed is compared in km/h with the train's maximum velocity; 1e-6 allows for
				// rounding.
				assertTrue(point[1] <= train.getTrainDefinition().getMaxVelocity().getKilometerPerHour() + 1e-6);
				// The train counts as standing at its last stop once the summed distance is within
				// 1 m of the full path length while the speed is exactly 0; for example, a 5000 m
				// path with 4999.4 m summed gives 0.6 < 1.
				if (Math.abs(meters - train.getFullPath().getLength().getMeter()) < 1.0 && point[1] == 0.0)
					stoppedAtLastStop = true;
			}
			assertTrue(stoppedAtLastStop, train + " course reaches its last stop");
			// Taken together, the time increments must add up to more than a minute.
			assertTrue(seconds > 60, train + " course time " + seconds);
		}
		// 1001 turns into 1002 at B: 1002 starts no earlier than 1001 ends
		assertTrue(trains.get("1002").getActiveTime().compareTo(trains.get("1001").getTerminateTime()) >= 0);

		// occupancy logger: every track on a train's path was occupied for a while
		for (AbstractTrainSimulator train : trains.values()) {
			for (LinkEdge edge : train.getFullPath().getEdges()) {
				// Only tracks are checked; switches and other elements on the path are skipped.
				if (!(edge.getLink().getInfrastructureElement() instanceof Track))
					continue;
				TreeMap<Double, Duration> occupancy = entry.getOccupancyMap(simulator,
						edge.getLink().getInfrastructureElement());
				assertNotNull(occupancy, edge.toString());
				// Any positive duration in the map is enough: the track was occupied at some time.
				assertTrue(occupancy.values().stream().anyMatch(d -> d.getTotalSeconds() > 0), edge.toString());
			}
		}
	}

	@Test
	public void movingBlockTrainRunsThroughMBTrainSimulator() {
		// Train 3001 runs under moving block, the other three under fixed block simulators.
		assertInstanceOf(MBTrainSimulator.class, trains.get("3001"));
		assertInstanceOf(FDTrainSimulator.class, trains.get("1001"));
		assertInstanceOf(FDTrainSimulator.class, trains.get("1002"));
		assertInstanceOf(FDTrainSimulator.class, trains.get("2001"));
		// released behind the train in short moving block sections, each granted before it is released
		List<ResourceOccupancy> stairway = trains.get("3001").getBlockingTimeStairWay();
		// Moving block releases in many short sections, so the stairway has well over ten steps.
		assertTrue(stairway.size() > 10);
		for (ResourceOccupancy occupancy : stairway) {
			assertInstanceOf(MovingBlockResource.class, occupancy.getResource());
			assertTrue(occupancy.getDuration().getTotalSeconds() > 0);
		}
	}

	@Test
	public void twoTrainsWantingSwitchW1AreOrderedByTheInterlocking() {
		// 2001 leaves A track 2 at 08:00:00, 1001 track 1 at 08:00:30: both run over W1 onto the line
		ResourceOccupancy first = occupancyOverSwitch(trains.get("2001"));
		ResourceOccupancy second = occupancyOverSwitch(trains.get("1001"));
		// Equal times are allowed: 1001 may be granted W1 the moment 2001 releases it.
		assertTrue(second.getGrantTime().compareTo(first.getReleaseTime()) >= 0,
				"1001 gets W1 only after 2001 has released it: " + first + " " + second);
		// Index 1 is the second trip element; 1001 arrives there more than 30 s late because it
		// waited for W1, while 2001 is on time or early.
		assertTrue(trains.get("1001").getArriveDeviations()[1].getTotalSeconds() > 30, "1001 waited");
		assertTrue(trains.get("2001").getArriveDeviations()[1].getTotalSeconds() <= 0, "2001 did not wait");
	}

	@Test
	public void blockingTimeStairwayOfATrain() {
		AbstractTrainSimulator train = trains.get("2001");
		List<ResourceOccupancy> stairway = train.getBlockingTimeStairWay();
		// one step per partial route: A_F2-A_E2, A_E2-release point, release point-B_E, B_E-B_F1
		assertEquals(4, stairway.size());
		// The first partial route is granted at the moment the train becomes active.
		assertEquals(train.getActiveTime(), stairway.get(0).getGrantTime());
		for (int i = 0; i < stairway.size(); i++) {
			ResourceOccupancy step = stairway.get(i);
			assertInstanceOf(PartialRouteResource.class, step.getResource());
			assertTrue(step.getReleaseTime().compareTo(step.getGrantTime()) > 0);
			if (i > 0) {
				ResourceOccupancy before = stairway.get(i - 1);
				// Stairway rule: grants never go backwards, releases strictly advance, and each
				// step is granted before the previous one is released; e.g. step 1 granted
				// 08:00:00, released 08:01:10, then step 2 granted at 08:00:40.
				assertTrue(step.getGrantTime().compareTo(before.getGrantTime()) >= 0);
				assertTrue(step.getReleaseTime().compareTo(before.getReleaseTime()) > 0, "released one after the other");
				assertTrue(step.getGrantTime().compareTo(before.getReleaseTime()) < 0, "granted ahead of the train");
			}
		}
		// the partial routes of one route are granted together
		assertEquals(stairway.get(1).getGrantTime(), stairway.get(2).getGrantTime());
		// Although granted together, the two partial routes of one route are released at different
		// times.
		assertFalse(stairway.get(1).getReleaseTime().equals(stairway.get(2).getReleaseTime()));
		// The train terminates no later than its last partial route is released.
		assertTrue(train.getTerminateTime().compareTo(stairway.get(3).getReleaseTime()) <= 0);
	}

	@Test
	public void aPeriodWithoutThePreviousTripOfACirculationStartsTheTurningTrainItself() {
		// Own simulator, because setTimePeriod and repeated runs change its state.
		SingleSimulationManager sim = newSimulator();
		// 08:05-09:00: 1001 (08:00:30) is left out, the train it turns into, 1002 (08:10), runs on its own;
		// then the whole day, then the period again on the same simulator
		for (Time from : new Time[] { Time.getInstance(8, 5, 0), null, Time.getInstance(8, 5, 0) }) {
			// A null start gives a null end, which runs the whole day; the third pass repeats the
			// first on the same simulator after the full-day run.
			sim.setTimePeriod(from, from == null ? null : Time.getInstance(9, 0, 0));
			sim.run();
			assertEquals(SingleSimulationManager.TERMINATED, sim.getStatus());
			List<AbstractTrainSimulator> run = sim.getTrainSimulators();
			// Numbers are sorted before comparing, so the simulator's order does not matter.
			assertEquals(from == null ? List.of("1001", "1002", "2001", "3001") : List.of("1002", "3001"),
					run.stream().map(t -> t.getTrain().getNumber()).sorted().toList());
			for (AbstractTrainSimulator train : run)
				assertEquals(SimpleTrain.TERMINATED, train.getTrain().getStatus(), train + " terminated");
			assertNotNull(sim.getDelayLogger());
			// Without 1001 in the period, 1002 starts itself at its timetable time of 08:10.
			if (from != null)
				assertEquals(Time.getInstance(8, 10, 0), trainNumbered(run, "1002").getActiveTime());
		}
	}

	@Test
	public void aRunResetWhileRunningRunsAgain() {
		// Fresh simulator, since the listener below would otherwise be registered on the shared
		// one.
		SingleSimulationManager sim = newSimulator();
		// a listener that resets the simulation at the first event it is told of
		sim.registerExternalListerner(new EventListener(sim) {
			// The flag limits the reset to the first event; without it every later event would
			// reset the simulation again.
			boolean done = false;

			@Override
			public void onEvent(ScheduledEvent event) {
				if (!done)
					sim.reset();
				done = true;
			}

			@Override
			public boolean isListening() {
				return true;
			}
		});
		// The first run is reset from inside by the listener; the second run, with the flag
		// already set, must run the sample to the end.
		sim.run();
		sim.run();
		assertEquals(SingleSimulationManager.TERMINATED, sim.getStatus());
		assertEquals(4, sim.getTrainSimulators().size());
		for (AbstractTrainSimulator train : sim.getTrainSimulators())
			assertEquals(SimpleTrain.TERMINATED, train.getTrain().getStatus(), train + " terminated");
	}

	@Test
	public void aClonedAllocationHasTheOccupancyOfItsOriginalAndKeepsItsOwn() {
		// 2001 is used because its path runs over W1.
		AbstractTrainSimulator train = trains.get("2001");
		int junctions = 0;
		for (LinkEdge edge : train.getFullPath().getEdges()) {
			IInfrastructureElementAllocation allocation = simulator.getInfrastructureSimulator()
					.getInfrastructureElementAllocation(edge.getLink().getInfrastructureElement());
			// Skipped: edges without an allocation, elements already occupied, and zero-length
			// edges.
			if (allocation == null || !allocation.isElementFree() || edge.getLength().getMeter() == 0)
				continue;
			// Non-track elements are counted so the final check can confirm that W1 was among the
			// elements tested.
			boolean track = edge.getLink().getInfrastructureElement() instanceof Track;
			if (!track)
				junctions++;
			// Occupied on the original first, so the clone must carry that occupancy over.
			allocation.occupy(train, edge);
			IInfrastructureElementAllocation clone = allocation.cloneAllocation();
			assertFalse(clone.isElementFree(), edge.toString());
			// released on the clone only
			clone.release(train, edge);
			assertFalse(allocation.isElementFree(), edge.toString());
			// For tracks, the original must also still list the train among the occupiers of the
			// edge.
			if (track)
				assertTrue(allocation.getOccupiers(edge).contains(train), edge.toString());
			// Releasing the original returns the shared allocation to the free state it was in
			// before the test.
			allocation.release(train, edge);
		}
		// Exactly one junction on 2001's path passed the filter above: switch W1.
		assertEquals(1, junctions, "switch W1");
	}

	/**
	 * Each call builds a new entry, so the returned simulator shares no run state with the one
	 * from runSample.
	 */
	private static SingleSimulationManager newSimulator() {
		return new Py4JGateway().createTimetableSimulationEntry(SAMPLE + "Demo/v1", SAMPLE + "rollingstock",
				SAMPLE + "timetable").getSimulator();
	}

	private static AbstractTrainSimulator trainNumbered(List<AbstractTrainSimulator> trains, String number) {
		// get throws if no train of the run has that number.
		return trains.stream().filter(t -> t.getTrain().getNumber().equals(number)).findFirst().get();
	}

	/**
	 * Returns the first step whose resource path contains an element that is not a Track.
	 */
	private static ResourceOccupancy occupancyOverSwitch(AbstractTrainSimulator train) {
		for (ResourceOccupancy occupancy : train.getBlockingTimeStairWay())
			for (LinkEdge edge : occupancy.getResource().getPath().getEdges())
				if (!(edge.getLink().getInfrastructureElement() instanceof Track))
					return occupancy;
		// Fails the test if no step of the stairway ran over a non-track element.
		throw new AssertionError(train + " never ran over the switch");
	}
}
