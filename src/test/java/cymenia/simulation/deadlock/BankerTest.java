package cymenia.simulation.deadlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.entries.SchedulingEntry;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.logs.DeadlockLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.EntryInfo;

public class BankerTest {

	@Test
	public void twoOpposingTrainsOnTheSingleLineAreNotBothLetIn() {
		String sample = "src/test/resources/sample/railsys/";
		SchedulingEntry scheduling = SchedulingEntry.getInstance(sample + "Demo/v1", sample + "rollingstock");
		int eight = 8 * 3600;
		// at 08:00:00 one train leaves A track 2 for B and takes the line; 10 s later the other wants to
		// leave B for A track 1: letting it onto B's track would lock both trains
		scheduling.createTrip(List.of(scheduling.createEntry("A", "2", "2-E", eight, 0, 0),
				scheduling.createEntry("B", "1", "W-1", eight + 300, 60, 30)), "EAST", "IC1");
		scheduling.createTrip(List.of(scheduling.createEntry("B", "1", "1-W", eight + 10, 0, 0),
				scheduling.createEntry("A", "1", "E-1", eight + 310, 60, 30)), "WEST", "IC1");

		List<String> tests = Collections.synchronizedList(new ArrayList<>());
		Logger logger = Logger.getLogger(DeadlockLogger.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				tests.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(handler);
		logger.setLevel(Level.FINE);
		SingleSimulationManager simulator;
		try {
			// without the deadlock test both trains enter the line and the run never ends
			simulator = assertTimeoutPreemptively(java.time.Duration.ofMinutes(1),
					() -> scheduling.simulate().getSimulator());
		} finally {
			logger.removeHandler(handler);
			logger.setLevel(null);
		}

		// the request of WEST was refused as a deadlock (outcome 0): neither train could have finished
		assertTrue(tests.stream().anyMatch(line -> line.startsWith("08:00:10;FRz WEST;0;")), tests.toString());
		assertEquals(2, simulator.getTrainSimulators().size());
		ResourceOccupancy east = null, west = null;
		for (AbstractTrainSimulator train : simulator.getTrainSimulators()) {
			assertEquals(SimpleTrain.TERMINATED, train.getTrain().getStatus(), train + " terminated");
			if (train.getTrain().getNumber().equals("EAST"))
				east = onTheLine(train);
			else
				west = onTheLine(train);
		}
		// the line was held by one train after the other
		assertTrue(east.getGrantTime().compareTo(west.getReleaseTime()) >= 0
				|| west.getGrantTime().compareTo(east.getReleaseTime()) >= 0, east + " " + west);
	}

	private static ResourceOccupancy onTheLine(AbstractTrainSimulator train) {
		for (ResourceOccupancy occupancy : train.getBlockingTimeStairWay())
			for (LinkEdge edge : occupancy.getResource().getPath().getEdges())
				if (edge.getLink().getInfrastructureElement() instanceof Track && edge.getLength().getMeter() > 1000)
					return occupancy;
		throw new AssertionError(train + " never ran on the line");
	}
}
