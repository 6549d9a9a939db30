/*
 * Runs the deterministic running time calibrator on the sample, after the calibration rolling
 * stock has been parsed into the same rolling stock service, and reads its rounds from a JavaFX
 * TextArea. The FX platform is started once before the tests. The calibrator runs as a thread and
 * hands text updates to the FX thread, so each test joins it and then calls waitForFx before
 * reading the text. Records that cannot be read must already fail getInstance with an
 * IllegalArgumentException.
 */
package cymenia.simulation.calibration.deterministic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import cymenia.parser.railsys7.rollingstock.RollingStockParser;
import cymenia.simulation.entries.EntryUtilities;
import cymenia.simulation.entries.Py4JGateway;
import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * The running time calibrator on the sample: the trips of the sample timetable run with the metro train
 * "line_1_train" (sample/calibration/rollingstock, acceleration and braking 0.8 m/s2); the recorded running times
 * (sample/calibration/records) were taken with these values. Started from 0.5 m/s2, both values rise.
 */
public class CalibratorTest {

	static final String SAMPLE = "src/test/resources/sample/";

	@BeforeAll
	static void startFx() {
		// startup throws IllegalStateException when the platform was already started in this JVM,
		// for instance by another test class; that case is ignored.
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	@Test
	@Timeout(120)
	public void calibrationLowersTheRunningTimeErrorRoundByRound() throws InterruptedException {
		EntryUtilities utilities = new Py4JGateway().createTimetableSimulationEntry(SAMPLE + "railsys/Demo/v1",
				SAMPLE + "railsys/rollingstock", SAMPLE + "railsys/timetable").getUtilities();
		// Adds the calibration rolling stock to the service the calibrator reads from.
		RollingStockParser.getInstance(Paths.get(SAMPLE + "calibration/rollingstock"),
				utilities.getRollingStockServiceUtility()).parse();
		// resistance factors stay as they are; maximum acceleration and braking are calibrated
		List<Double> parameters = new ArrayList<>(
				List.of(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, 0.5, 0.5));
		// Receives one line per round of calibration.
		TextArea log = new TextArea();

		// Three rounds; the calibrator writes its results into the same parameters list that is
		// checked at the end.
		Calibrator calibrator = Calibrator.getInstance(utilities.getInfraServiceUtility(),
				utilities.getRollingStockServiceUtility(), utilities.getTimeTableServiceUtility(), parameters,
				SAMPLE + "calibration/records", log, 3);
		calibrator.start();
		calibrator.join();
		// join alone is not enough: text updates queued for the FX thread may still be pending.
		waitForFx();

		String[] lines = log.getText().split("\n");
		assertEquals(3, lines.length, log.getText());
		// Groups: round number, cost, average error in seconds, then the first two parameters.
		Pattern round = Pattern.compile("(\\d+)\\. Cost: (\\S+) Avg\\. Error\\(s\\): (\\S+) Parameters: (\\S+); (\\S+); .*");
		double lastCost = Double.MAX_VALUE, lastError = Double.MAX_VALUE;
		for (int i = 0; i < lines.length; i++) {
			Matcher m = round.matcher(lines[i]);
			assertTrue(m.matches(), lines[i]);
			assertEquals(i + 1, Integer.parseInt(m.group(1)));
			// The error must stay above 1 s and below 30 s while cost and error both fall.
			double cost = Double.parseDouble(m.group(2)), error = Double.parseDouble(m.group(3));
			// a few seconds off: the recorded times are 118 s and 122 s
			assertTrue(cost < lastCost && error < lastError && error > 1 && error < 30, lines[i]);
			lastCost = cost;
			lastError = error;
		}
		// Values given as Double.MAX_VALUE are left unchanged.
		assertEquals(Double.MAX_VALUE, parameters.get(0));
		// Both values rise from 0.5 but stay below the 0.8 m/s2 the records were taken with.
		assertTrue(parameters.get(3) > 0.5 && parameters.get(3) < 0.8, parameters.toString());
		assertTrue(parameters.get(4) > 0.5 && parameters.get(4) < 0.8, parameters.toString());
	}

	/** the rounds go to the text area on the JavaFX thread */
	@Test
	@Timeout(60)
	public void roundsAreWrittenToTheTextAreaOnTheFxThread() throws InterruptedException {
		EntryUtilities utilities = lineOneTrain();
		TextArea log = new TextArea();
		List<Boolean> onFxThread = new ArrayList<>();
		// Records, for each change of the text, whether it ran on the FX thread.
		log.textProperty().addListener((text, before, after) -> onFxThread.add(Platform.isFxApplicationThread()));

		Calibrator calibrator = Calibrator.getInstance(utilities.getInfraServiceUtility(),
				utilities.getRollingStockServiceUtility(), utilities.getTimeTableServiceUtility(),
				new ArrayList<>(List.of(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, 0.5, 0.5)),
				SAMPLE + "calibration/records", log, 2);
		calibrator.start();
		calibrator.join();
		waitForFx();
		// Two rounds give exactly two text changes, both on the FX thread.
		assertEquals(List.of(true, true), onFxThread);
		assertEquals(2, log.getText().split("\n").length, log.getText());
	}

	/** records that cannot be read fail the calibrator at once, with the folder in the message */
	@Test
	public void unreadableRecordsFailTheCalibrator(@TempDir Path folder) throws IOException {
		EntryUtilities utilities = lineOneTrain();
		// A folder whose only records file the calibrator must reject.
		Files.writeString(folder.resolve("records.csv"), "1;T1;1\n");
		// Both a missing records folder and the folder with the rejected file are tried.
		for (String records : List.of(SAMPLE + "calibration/no_records", folder.toString())) {
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
					() -> Calibrator.getInstance(utilities.getInfraServiceUtility(),
							utilities.getRollingStockServiceUtility(), utilities.getTimeTableServiceUtility(),
							new ArrayList<>(List.of(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, 0.5, 0.5)),
							records, null, 1));
			// The message must end with the records path that was passed in.
			assertTrue(e.getMessage().endsWith(records), e.getMessage());
		}
	}

	private static EntryUtilities lineOneTrain() {
		EntryUtilities utilities = new Py4JGateway().createTimetableSimulationEntry(SAMPLE + "railsys/Demo/v1",
				SAMPLE + "railsys/rollingstock", SAMPLE + "railsys/timetable").getUtilities();
		RollingStockParser.getInstance(Paths.get(SAMPLE + "calibration/rollingstock"),
				utilities.getRollingStockServiceUtility()).parse();
		return utilities;
	}

	/** lets the JavaFX thread run what was handed to it so far */
	static void waitForFx() throws InterruptedException {
		// Runnables given to runLater run in the order handed over, so once this one has counted
		// down, all earlier ones have run.
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(done::countDown);
		done.await();
	}
}
