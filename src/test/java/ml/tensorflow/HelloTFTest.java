/*
 * Runs the TensorFlow greeting program and compares its printed line with the version the library
 * reports. The test is skipped where the native library does not load.
 */
package ml.tensorflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.tensorflow.TensorFlow;

public class HelloTFTest {

	@Test
	void graphReturnsItsString() throws Exception {
		String version;
		try {
			version = TensorFlow.version();
		} catch (LinkageError e) { // no native library for this platform
			version = null;
		}
		// assumeTrue marks the test as skipped, not failed, when the version could not be read.
		assumeTrue(version != null, "TensorFlow's native library does not load on this platform");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// System.out is swapped to capture the print and is restored in finally, even if main
			// throws.
			System.setOut(new PrintStream(printed, true));
			HelloTF.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Hello from " + version, printed.toString().trim());
	}
}
