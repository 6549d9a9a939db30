package cymenia.simulation.logs;

import java.util.logging.Level;
import java.util.logging.Logger;

import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.units.Time;

/**
 * Logs the outcome of each deadlock test (at level FINE of the logger of this class):
 * time; requesting train; outcome (0 deadlock, 1 passed, 2 passed up to the last feasible resource);
 * milliseconds the test took; the trains that failed; the overlap that stopped the requester.
 * It is called from the threads of the deadlock tests.
 */
public class DeadlockLogger {

	private static final Logger LOGGER = Logger.getLogger(DeadlockLogger.class.getName());

	private static DeadlockLogger instance;

	/**
	 * @param maxDeep the deepest route search of the deadlock tester
	 */
	public static synchronized DeadlockLogger getInstance(int maxDeep) {
		if (instance == null)
			instance = new DeadlockLogger(maxDeep);
		return instance;
	}

	private DeadlockLogger(int maxDeep) {
		this.maxDeep = maxDeep;
	}

	public static void log(Time time, DeadlockTestResult result, int outcome, long elapsedMilliseconds) {
		if (!LOGGER.isLoggable(Level.FINE))
			return;
		StringBuilder sb = new StringBuilder();
		sb.append(time).append(';');
		sb.append(result.getRequestEvent().getSource()).append(';');
		sb.append(outcome).append(';');
		sb.append(elapsedMilliseconds).append(';');
		sb.append(result.getFailedTrains()).append(';');
		sb.append(result.getOverlapOfRequester() == null ? "" : result.getOverlapOfRequester());
		synchronized (LOGGER) {
			LOGGER.fine(sb.toString());
		}
	}

	private final int maxDeep;
}
