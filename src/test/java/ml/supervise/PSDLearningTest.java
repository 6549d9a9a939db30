package ml.supervise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PSDLearningTest {

	@Test
	void fitOnSampleConvergesToGeneratingParameter() {
		// sample: ten y columns made with p = 95.5 ... 104.5 (mean 100) in SupervisedLearning's model
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			PSDLearning.main(new String[] { "src/test/resources/ml/v0_f5.csv" });
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().trim().split("\\R");
		assertEquals(100.0, Double.parseDouble(lines[lines.length - 1]), 1e-3);
	}

	@Test
	void rpropStepBelowZeroHalvesTheParameter() throws Exception {
		double[] parameters = { 120d };
		SupervisedLearning learning = new SupervisedLearning(
				TrainingDataReader.readTrainingData(Path.of("src/test/resources/ml/v0_f5.csv")), 1, 1, parameters);
		// with this learning rate the first step would take p from 120 below zero
		learning.setLearningRate(new double[] { 10 });
		learning.setMaxRound(1);
		learning.learn(0);
		assertEquals(60.0, parameters[0], 1e-9);
	}

	@Test
	void readerLeavesOutCellsItCannotRead(@TempDir Path dir) throws Exception {
		// a header, a line of the sample, and the next line with its last cell empty
		List<String> sample = Files.readAllLines(Path.of("src/test/resources/ml/v0_f5.csv"));
		String emptyLast = sample.get(1).substring(0, sample.get(1).lastIndexOf(';') + 1);
		Path file = Files.write(dir.resolve("v0_f5.csv"), List.of("x;y1;y2;y3;y4;y5;y6;y7;y8;y9;y10", sample.get(0), emptyLast));
		List<TrainingData> data = TrainingDataReader.readTrainingData(file);
		assertEquals(19, data.size());
		for (TrainingData entry : data) {
			assertNotNull(entry.getX());
			assertNotNull(entry.getY());
		}
	}
}
