package cymenia.simulation.deadlock;

/**
 * Tests whether granting a request leads into a deadlock.
 */
public interface IDeadlockTester {

	DeadlockTestResult testDeadlock();
}
