package cymenia.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * loggers that write the bare logged lines into a file (used for the csv outputs)
 */
public class LoggerUtility {

	/**
	 * strong references: java.util.logging keeps its loggers only weakly
	 */
	private static final Map<String, Logger> LOGGERS = new HashMap<String, Logger>();

	private LoggerUtility() {
	}

	/**
	 * @param fileName file the lines are written to
	 * @param append   true to append to an existing file, false to overwrite it
	 * @return the logger of this file, the same one on each call
	 */
	public static synchronized Logger getLogger(String fileName, boolean append) {
		Logger logger = LOGGERS.get(fileName);
		if (logger != null) {
			return logger;
		}
		logger = Logger.getLogger(LoggerUtility.class.getName() + "." + fileName); //$NON-NLS-1$
		logger.setUseParentHandlers(false);
		try {
			FileHandler handler = new FileHandler(fileName.replace("%", "%%"), append); //$NON-NLS-1$ //$NON-NLS-2$
			handler.setFormatter(new Formatter() {
				@Override
				public String format(LogRecord record) {
					return formatMessage(record) + System.lineSeparator();
				}
			});
			logger.addHandler(handler);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		LOGGERS.put(fileName, logger);
		return logger;
	}

}
