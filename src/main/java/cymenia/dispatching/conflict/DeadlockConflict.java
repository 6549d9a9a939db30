/*
 * Wraps the result of a deadlock test as a conflict of type DEADLOCK at the given time, taking the
 * request event and the failed trains from that result.
 */
package cymenia.dispatching.conflict;

import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.units.Time;

public class DeadlockConflict extends Conflict {

	public static DeadlockConflict getInstance(Time time, DeadlockTestResult result) {
		return new DeadlockConflict(time, result);
	}

	public DeadlockConflict(Time time, DeadlockTestResult result) {
		super(time, ConflictType.DEADLOCK);

		this.requestEvent = result.getRequestEvent();
		this.conflictTrains = result.getFailedTrains();
	}
}
