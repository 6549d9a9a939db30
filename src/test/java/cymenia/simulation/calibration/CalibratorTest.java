package cymenia.simulation.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cymenia.simulation.MultipleSimulationManager;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.entries.EntryUtilities;
import cymenia.simulation.entries.OperationalSimulationEntry;
import cymenia.simulation.entries.Py4JGateway;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.TrainClassGroup;
import cymenia.units.Time;
import cymenia.util.LoggerUtility;

/**
 * Both stochastic calibrators on the sample: the entry delays of the FRz train 2001 (alone in 08:00-08:00) are
 * fitted to delay logs simulated with a known exponential entry delay of mean 600 s, starting from a mean of 60 s.
 */
public class CalibratorTest {

	static final String SAMPLE = "src/test/resources/sample/railsys/";
	static final Time FROM = Time.getInstance(8, 0, 0), TO = Time.getInstance(8, 0, 0);
	static final double CONVERGENCE_COST = 0.078;

	private static OperationalSimulationEntry entry;
	private static EntryUtilities utilities;
	private static TrainClassGroup frz;
	private static DelayLogger[] target;
	/** the lines "time;cost;type;group;parameters;" the evaluators write to their cost log */
	private static final List<String> costLog = new ArrayList<>();
	private static final Logger costLogger = LoggerUtility.getLogger("Calibration_CSV_Cost_Disturbance", true);
	private static final Handler costHandler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			costLog.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@BeforeAll
	static void simulateTarget() {
		entry = new Py4JGateway().createOperationalSimulationEntry(SAMPLE + "Demo/v1", SAMPLE + "rollingstock",
				SAMPLE + "timetable");
		utilities = entry.getUtilities();
		frz = entry.buildTrainClassGroups(
				utilities.getRollingStockServiceUtility().getRollingStockService().findAllTrainClasses()).get(3);
		MultipleSimulationManager known = MultipleSimulationManager.getInstance(utilities.getInfraServiceUtility(),
				utilities.getRollingStockServiceUtility(), utilities.getTimeTableServiceUtility(),
				entryDelay(600.0), 10);
		known.start(FROM, TO);
		target = known.getLoggers();
		costLogger.addHandler(costHandler);
	}

	@AfterAll
	static void detach() {
		costLogger.removeHandler(costHandler);
	}

	static List<DisturbanceDefinition> entryDelay(double meanInSeconds) {
		return new ArrayList<>(List.of(entry.createDisturbanceDefinition(DisturbanceType.ENTRY_DELAY.getValue(),
				entry.createExpDist("ExponentialDistribution", List.of(meanInSeconds)), frz, null)));
	}

	@Test
	public void calibratorMovesTheEntryDelayTowardsTheTargetLogs() {
		costLog.clear();
		Calibrator.getInstance(utilities.getInfraServiceUtility(), utilities.getRollingStockServiceUtility(),
				utilities.getTimeTableServiceUtility(), entryDelay(60.0), target).calibrate(FROM, TO, CONVERGENCE_COST);
		assertConverged();
	}

	@Test
	public void stochasticCalibratorMovesTheEntryDelayTowardsTheTargetLogs() {
		costLog.clear();
		cymenia.simulation.calibration.stochastic.Calibrator.getInstance(utilities.getInfraServiceUtility(),
				utilities.getRollingStockServiceUtility(), utilities.getTimeTableServiceUtility(), entryDelay(60.0),
				target).calibrate(FROM, TO, CONVERGENCE_COST);
		assertConverged();
	}

	/** one cost line per round: the cost falls round by round to the convergence cost while the mean grows */
	private static void assertConverged() {
		assertTrue(costLog.size() >= 3, costLog.toString());
		double lastCost = Double.MAX_VALUE, lastMean = 0;
		for (String line : costLog) {
			String[] fields = line.split(";");
			assertEquals("ENTRY_DELAY", fields[2]);
			assertEquals("FRz", fields[3]);
			double cost = Double.parseDouble(fields[1]), mean = Double.parseDouble(fields[4]);
			assertTrue(cost < lastCost && mean > lastMean && mean < 600.0, line);
			lastCost = cost;
			lastMean = mean;
		}
		assertEquals(60.0, Double.parseDouble(costLog.get(0).split(";")[4]), 1e-9);
		assertTrue(Double.parseDouble(costLog.get(0).split(";")[1]) > CONVERGENCE_COST);
		assertTrue(lastCost <= CONVERGENCE_COST, costLog.toString());
	}
}
