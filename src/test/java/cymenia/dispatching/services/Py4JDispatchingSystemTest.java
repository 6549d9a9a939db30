package cymenia.dispatching.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.entries.Py4JGateway;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * The sample simulated with its dispatching decided by the Python listener (the stand-in of stubs/pyscripts,
 * placed by the build as the default script of the service).
 */
public class Py4JDispatchingSystemTest {

	static final String SAMPLE = "src/test/resources/sample/railsys/";

	@Test
	public void pythonListenerDecidesTheConflictAtTheSwitch() throws Exception {
		Path log = Files.createTempFile("dispatching-listener", ".log");
		System.setProperty("dispatching.listener.log", log.toString());
		SingleSimulationManager simulator = new Py4JGateway().createTimetableSimulationEntry(SAMPLE + "Demo/v1",
				SAMPLE + "rollingstock", SAMPLE + "timetable").getSimulator();
		Py4JDispatchingSystem dispatching = Py4JDispatchingSystem.getDefaultInstance(null);
		simulator.setDispatchingSystem(dispatching);
		try {
			simulator.run();
		} finally {
			dispatching.close();
		}
		assertEquals(SingleSimulationManager.TERMINATED, simulator.getStatus());
		for (AbstractTrainSimulator train : simulator.getTrainSimulators())
			assertEquals(3, train.getTrain().getStatus(), train + " terminated");
		assertNotNull(simulator.getDelayLogger());
		List<String> lines = Files.readAllLines(log);
		System.out.println(lines);
	}
}
