/*
 * Simulates target delay logs from ten runs of the sample with an exponential entry delay of mean
 * 600 s for the FRz group, then checks both calibrators, the one in this package and the
 * stochastic one, against them. Progress is read from the lines the evaluators write to the
 * calibration cost logger; a handler copies each message into costLog, and each test clears that
 * list first. Reflection sets private fields such as maxRound, size, parameters, learningRates and
 * partialDerivatives, and calls adjustParametersWithRPROP directly, to test single rounds and the
 * step back. A last test feeds both evaluators a target that lacks train 3001.
 */
package cymenia.simulation.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cymenia.simulation.MultipleSimulationManager;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.entries.EntryUtilities;
import cymenia.simulation.entries.OperationalSimulationEntry;
import cymenia.simulation.entries.Py4JGateway;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.TrainClassGroup;
import cymenia.units.Time;
import cymenia.util.LoggerUtility;
import cymenia.util.random.DistributionDefinition;

/**
 * Both stochastic calibrators on the sample: the entry delays of the FRz train 2001 (alone in 08:00-08:00) are
 * fitted to delay logs simulated with a known exponential entry delay of mean 600 s, starting from a mean of 60 s.
 */
public class CalibratorTest {

	static final String SAMPLE = "src/test/resources/sample/railsys/";
	/**
	 * FROM and TO are the same time; by the class comment, only 2001 runs in this period.
	 */
	static final Time FROM = Time.getInstance(8, 0, 0), TO = Time.getInstance(8, 0, 0);
	/**
	 * The cost the full calibration tests must reach; it is also passed to calibrate as the
	 * convergence cost.
	 */
	static final double CONVERGENCE_COST = 0.078;

	private static OperationalSimulationEntry entry;
	private static EntryUtilities utilities;
	private static TrainClassGroup frz, s;
	/**
	 * One delay logger per run of the known simulation, ten in all.
	 */
	private static DelayLogger[] target;
	/** the lines "time;cost;type;group;parameters;" the evaluators write to their cost log */
	private static final List<String> costLog = new ArrayList<>();
	private static final Logger costLogger = LoggerUtility.getLogger("Calibration_CSV_Cost_Disturbance", true);
	/**
	 * Keeps only each record's message text, which is the raw cost line.
	 */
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
		// Group index 3 is taken as FRz and index 0 as S; the checks of field 3 of the cost lines
		// confirm "FRz".
		frz = entry.buildTrainClassGroups(
				utilities.getRollingStockServiceUtility().getRollingStockService().findAllTrainClasses()).get(3);
		s = entry.buildTrainClassGroups(
				utilities.getRollingStockServiceUtility().getRollingStockService().findAllTrainClasses()).get(0);
		// Ten simulation runs with the known mean of 600 s build the target.
		MultipleSimulationManager known = MultipleSimulationManager.getInstance(utilities.getInfraServiceUtility(),
				utilities.getRollingStockServiceUtility(), utilities.getTimeTableServiceUtility(),
				entryDelay(600.0), 10);
		known.start(FROM, TO);
		target = known.getLoggers();
		// The handler is attached only after the target runs, so costLog receives only the lines
		// of the calibrations.
		costLogger.addHandler(costHandler);
	}

	@AfterAll
	static void detach() {
		// Detached so that later test classes in the same JVM do not keep filling this list.
		costLogger.removeHandler(costHandler);
	}

	static List<DisturbanceDefinition> entryDelay(double meanInSeconds) {
		// A mutable list, because entryDelayAndFixedDisturbance adds a second definition to it;
		// the one exponential parameter is the mean.
		return new ArrayList<>(List.of(entry.createDisturbanceDefinition(DisturbanceType.ENTRY_DELAY.getValue(),
				entry.createExpDist("ExponentialDistribution", List.of(meanInSeconds)), frz, null)));
	}

	@Test
	public void calibratorMovesTheEntryDelayTowardsTheTargetLogs() {
		// costLog is shared by all tests, so it is emptied before each calibration.
		costLog.clear();
		// The calibration starts from a mean of 60 s, a tenth of the target's mean.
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
		// The start values let the first line pass: any cost is below Double.MAX_VALUE and any
		// positive mean is above 0.
		double lastCost = Double.MAX_VALUE, lastMean = 0;
		for (String line : costLog) {
			// Fields: 0 time, 1 cost, 2 disturbance type, 3 group, 4 first parameter.
			String[] fields = line.split(";");
			assertEquals("ENTRY_DELAY", fields[2]);
			assertEquals("FRz", fields[3]);
			double cost = Double.parseDouble(fields[1]), mean = Double.parseDouble(fields[4]);
			// Cost strictly falls and the mean strictly rises towards, but stays below, 600; e.g.
			// means 60, 240, 410 with costs falling each time.
			assertTrue(cost < lastCost && mean > lastMean && mean < 600.0, line);
			lastCost = cost;
			lastMean = mean;
		}
		// The first line is the simulation with the start mean of 60, before any round of
		// calibration.
		assertEquals(60.0, Double.parseDouble(costLog.get(0).split(";")[4]), 1e-9);
		assertTrue(Double.parseDouble(costLog.get(0).split(";")[1]) > CONVERGENCE_COST);
		// The final line must reach the convergence cost.
		assertTrue(lastCost <= CONVERGENCE_COST, costLog.toString());
	}

	/** a fixed disturbance of the S trains (none runs at 08:00): a definition without a distribution */
	static List<DisturbanceDefinition> entryDelayAndFixedDisturbance(double meanInSeconds) {
		List<DisturbanceDefinition> defs = entryDelay(meanInSeconds);
		// The S definition has no distribution and so contributes no parameters to calibrate.
		defs.add(DisturbanceDefinition.create(DisturbanceType.DWELLTIME_EXTENSION, null, s, null));
		return defs;
	}

	/** the second round still simulates and logs the fixed disturbance */
	@Test
	public void calibratorsKeepDefinitionsWithoutADistributionInEveryRound() throws ReflectiveOperationException {
		for (Object calibrator : calibrators(entryDelayAndFixedDisturbance(60.0))) {
			calibrateOneRound(calibrator);
			// Every line ends with both definitions, the fixed one without parameters, e.g.
			// ";ENTRY_DELAY;FRz;60.0;DWELLTIME_EXTENSION;S;".
			for (String line : costLog)
				assertTrue(line.endsWith(";ENTRY_DELAY;FRz;" + line.split(";")[4] + ";DWELLTIME_EXTENSION;S;"), line);
		}
	}

	/**
	 * The first calibrator gets the given list itself, the stochastic one its own copy.
	 */
	static Object[] calibrators(List<DisturbanceDefinition> definitions) {
		return new Object[] {
				Calibrator.getInstance(utilities.getInfraServiceUtility(), utilities.getRollingStockServiceUtility(),
						utilities.getTimeTableServiceUtility(), definitions, target),
				cymenia.simulation.calibration.stochastic.Calibrator.getInstance(utilities.getInfraServiceUtility(),
						utilities.getRollingStockServiceUtility(), utilities.getTimeTableServiceUtility(),
						new ArrayList<>(definitions), target) };
	}

	/**
	 * the first simulation, one round of calibration and the simulation after it, each of 5 runs: two lines in the
	 * cost log
	 */
	static void calibrateOneRound(Object calibrator) throws ReflectiveOperationException {
		// maxRound 1 and size 5 limit the calibration to one round of five runs per simulation.
		costLog.clear();
		set(calibrator, "maxRound", 1);
		set(calibrator, "size", 5);
		// calibrate is called by reflection because the calibrators are typed as Object; a
		// convergence cost of 0.0 leaves the round limit to end it.
		calibrator.getClass().getMethod("calibrate", Time.class, Time.class, double.class).invoke(calibrator, FROM, TO,
				0.0);
		assertEquals(2, costLog.size(), costLog.toString());
	}

	/** a triangular entry delay of all trains: three parameters for one definition; one round of calibration */
	@Test
	public void calibratorsTakeDistributionsWithMoreThanTwoParameters() throws ReflectiveOperationException {
		// No group is given, so the group field of the cost line is empty.
		List<DisturbanceDefinition> triangular = new ArrayList<>(List.of(DisturbanceDefinition.create(
				DisturbanceType.ENTRY_DELAY,
				DistributionDefinition.createDistributionDefinition("TriangularDistribution", List.of(0.0, 300.0, 900.0)),
				null, null)));
		for (Object calibrator : calibrators(triangular)) {
			calibrateOneRound(calibrator);
			// The second line, written after the round of calibration.
			String[] fields = costLog.get(1).split(";");
			assertEquals(List.of("ENTRY_DELAY", ""), List.of(fields[2], fields[3]), costLog.get(1));
			// Trailing empty strings are dropped by split, so "t;c;ENTRY_DELAY;;0;300;900;" gives
			// 7 fields: time, cost, type, empty group and three parameters.
			assertEquals(7, fields.length, costLog.get(1));
		}
	}

	/** after a change of sign the step back keeps a normalized parameter below 1 */
	@Test
	public void stepBackKeepsTheParameterInItsRange() throws ReflectiveOperationException {
		// Null service utilities are enough here, because only the RPROP step is called and no
		// simulation runs.
		Object[] calibrators = {
				Calibrator.getInstance(null, null, null, entryDelay(60.0), target),
				cymenia.simulation.calibration.stochastic.Calibrator.getInstance(null, null, null, entryDelay(60.0),
						target) };
		// The normalized parameter 0.9 has learning rate 0.5 and previous derivative -0.1; the new
		// derivative 0.4 has the other sign, so the step goes back.
		for (Object calibrator : calibrators) {
			set(calibrator, "parameters", new ArrayList<>(List.of(0.9)));
			set(calibrator, "learningRates", new double[] { 0.5 });
			set(calibrator, "partialDerivatives", new double[] { -0.1 });
			// Private method, so it is looked up with getDeclaredMethod and opened with
			// setAccessible.
			Method rprop = calibrator.getClass().getDeclaredMethod("adjustParametersWithRPROP", double[].class);
			rprop.setAccessible(true);
			rprop.invoke(calibrator, new double[] { 0.4 });
			Field parameters = calibrator.getClass().getDeclaredField("parameters");
			parameters.setAccessible(true);
			// After the step back the parameter must still be exactly 0.9.
			assertEquals(List.of(0.9), parameters.get(calibrator));
		}
	}

	private static void set(Object object, String name, Object value) throws ReflectiveOperationException {
		// getDeclaredField finds fields of the runtime class only, not those a superclass
		// declares.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	/** the target logs all trains but 3001 (S); the simulated logs match them and log 3001 too */
	@Test
	public void evaluatorsLeaveOutTrainsTheTargetHasNoDelaysFor() {
		// One run of the whole sample, without disturbances.
		SingleSimulationManager all = SingleSimulationManager.getInstance(utilities.getInfraServiceUtility(),
				utilities.getRollingStockServiceUtility(), utilities.getTimeTableServiceUtility());
		all.run();
		DelayLogger simulated = all.getDelayLogger();
		DelayLogger withoutS = new DelayLogger(null);
		for (AbstractTrainSimulator train : all.getTrainSimulators()) {
			String number = train.getTrain().getNumber();
			// 3001 is left out of the target, so the target has no delays for it.
			if (!number.equals("3001")) {
				withoutS.addArrivalDelays(number, simulated.getDelays(number, DelayLogger.ARRIVEDELAY));
				withoutS.addDepartureDelays(number, simulated.getDelays(number, DelayLogger.DEPARTUREDELAY));
			}
		}
		assertEquals(4, all.getTrainSimulators().size());
		DelayLogger[] targetWithoutS = { withoutS }, logs = { simulated };
		// Each train in the target matches the simulated log exactly and 3001 adds nothing, so
		// both evaluators must return exactly 0.
		assertEquals(0.0, new CalibrationEvaluator(targetWithoutS, all.getTrainSimulators())
				.calculateCostsForOperationalSimulation(logs, false));
		assertEquals(0.0, new cymenia.simulation.calibration.stochastic.CalibrationEvaluator(targetWithoutS,
				all.getTrainSimulators()).calculateCostsForOperationalSimulation(logs, false));
	}
}
