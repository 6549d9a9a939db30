package ml.supervise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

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
}
