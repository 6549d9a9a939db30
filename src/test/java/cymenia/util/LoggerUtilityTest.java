/*
 * Checks that the file logger is shared per path and that each message is written as its bare
 * text, one line per call.
 */
package cymenia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LoggerUtilityTest {

	@TempDir
	Path dir;

	@Test
	public void writesTheBareLinesOnce() throws Exception {
		String file = dir.resolve("run_nodes.csv").toString();
		Logger logger = LoggerUtility.getLogger(file, true);
		logger.log(Level.INFO, "STATE_ID, NODE_ID");
		LoggerUtility.getLogger(file, true).info("1,2");
		// The same path returns the same logger object; the file holds each message exactly once,
		// with no level or time added.
		assertSame(logger, LoggerUtility.getLogger(file, true));
		assertEquals(List.of("STATE_ID, NODE_ID", "1,2"), Files.readAllLines(Path.of(file)));
	}
}
