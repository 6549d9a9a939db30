package cymenia.dispatching.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.entries.Py4JGateway;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * The sample simulated with its dispatching decided by the Python listener: the stand-in of stubs/pyscripts,
 * which the build places as the default script of the service. It writes what it is asked and told to the
 * file named by the system property dispatching.listener.log.
 */
public class Py4JDispatchingSystemTest {

	static final String SAMPLE = "src/test/resources/sample/railsys/";

	/** the sample's timetable, but 1001 leaves A with 2001 at 08:00:00 (in the sample 2001 holds W1 before 1001 asks for it) */
	public static Path conflictTimetable() throws IOException {
		Path timetable = Files.createTempDirectory("timetable");
		Files.createDirectories(timetable.resolve("dat"));
		Files.copy(Path.of(SAMPLE, "timetable", "dat", "circulations.xml"), timetable.resolve("dat/circulations.xml"));
		Files.writeString(timetable.resolve("dat/L1.rst"), Files.readString(Path.of(SAMPLE, "timetable", "dat", "L1.rst"))
				.replace("bstfahrweg=\"1-E\" type=\"start\" departure=\"08:00:30\"", "bstfahrweg=\"1-E\" type=\"start\" departure=\"08:00:00\""));
		return timetable;
	}

	@Test
	public void pythonListenerDecidesTheConflictAtSwitchW1() throws Exception {
		Path log = Files.createTempFile("dispatching-listener", ".log");
		SingleSimulationManager simulator = runWithListener(null, log);
		Map<String, AbstractTrainSimulator> trains = new HashMap<>();
		for (AbstractTrainSimulator train : simulator.getTrainSimulators()) {
			assertEquals(SimpleTrain.TERMINATED, train.getTrain().getStatus(), train + " terminated");
			trains.put(train.getTrain().getNumber(), train);
		}
		assertNotNull(simulator.getDelayLogger());

		// asked once, at the conflict at W1: occupy (0) or give up (1); told the chosen action, then the end
		List<String> lines = Files.readAllLines(log);
		assertEquals(4, lines.size(), lines.toString());
		String[] asked = lines.get(0).split(" ");
		assertEquals("asked", asked[0]);
		assertEquals("08:00:00", asked[2]);
		assertTrue(asked[3].equals("2001") || asked[3].equals("1001"), asked[3]);
		assertEquals("0,1", asked[4]);
		assertEquals(String.join(" ", "saved", asked[1], asked[3], asked[5], "0.0"), lines.get(1));
		assertTrue(lines.get(2).matches("saved \\d+ - -1 \\S+"), lines.get(2));
		assertEquals("training 2", lines.get(3));

		// the decision (occupy) is applied: the asked train takes W1 at once, the other one after its release
		ResourceOccupancy first = occupancyOverSwitch(trains.get(asked[3]));
		ResourceOccupancy second = occupancyOverSwitch(trains.get(asked[3].equals("2001") ? "1001" : "2001"));
		assertEquals("08:00:00", first.getGrantTime().toString());
		assertTrue(second.getGrantTime().compareTo(first.getReleaseTime()) >= 0, first + " " + second);
	}

	@Test
	@Timeout(60)
	public void listenerThatLogsMuchToTheConsoleStillAnswers() throws Exception {
		// the default listener, after some 100 kB of training log on its console (more than a pipe holds)
		Path script = Files.createTempFile("logging_listener", ".py");
		Files.writeString(script, String.join("\n", "import sys",
				"for step in range(1000):",
				"    print('step', step, 'loss', 1.0 / (step + 1), 'weights', [0.125] * 10, file=sys.stderr)",
				"sys.path.insert(0, r'" + Path.of(Py4JDispatchingService.getDefaultPythonFileName()).getParent() + "')",
				"from dispatching_listener import main", "main()", ""));
		Path log = Files.createTempFile("dispatching-listener", ".log");
		runWithListener(script.toString(), log);
		List<String> lines = Files.readAllLines(log);
		assertEquals(4, lines.size(), lines.toString());
		assertEquals("training 2", lines.get(3));
	}

	/** runs the conflict timetable, dispatched by the listener of the script (null: the default one) that logs to log */
	private static SingleSimulationManager runWithListener(String script, Path log) throws IOException {
		System.setProperty("dispatching.listener.log", log.toString());
		SingleSimulationManager simulator = new Py4JGateway().createTimetableSimulationEntry(SAMPLE + "Demo/v1",
				SAMPLE + "rollingstock", conflictTimetable().toString()).getSimulator();
		Py4JDispatchingSystem dispatching = Py4JDispatchingSystem.getDefaultInstance(script);
		simulator.setDispatchingSystem(dispatching);
		try {
			simulator.run();
		} finally {
			dispatching.close();
		}
		assertEquals(SingleSimulationManager.TERMINATED, simulator.getStatus());
		return simulator;
	}

	private static ResourceOccupancy occupancyOverSwitch(AbstractTrainSimulator train) {
		for (ResourceOccupancy occupancy : train.getBlockingTimeStairWay())
			for (LinkEdge edge : occupancy.getResource().getPath().getEdges())
				if (!(edge.getLink().getInfrastructureElement() instanceof Track))
					return occupancy;
		throw new AssertionError(train + " never ran over the switch");
	}
}
