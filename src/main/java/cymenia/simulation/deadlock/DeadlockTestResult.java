/*
 * Carries the outcome of one deadlock test: the tested request, whether it deadlocks, the last
 * resource the requester may take, and the trains that could not pass. Instances come only from
 * the two static factories, which keep the cases apart: a non-deadlock result has an empty
 * failed-train set, and a deadlock result has no last feasible resource. The overlap that stopped
 * the requester is the only mutable part and is set after creation; DeadlockLogger reads it
 * together with the request source and the failed trains.
 */
package cymenia.simulation.deadlock;

import java.util.Collections;
import java.util.Set;

import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Result of a deadlock test of one request.
 */
public class DeadlockTestResult {

	/**
	 * @param lastFeasibleResource the last resource the requester may take without a deadlock, or
	 *                             null when it may take the requested resources
	 */
	public static DeadlockTestResult asNoneDeadlock(RequestResourceEvent requestEvent,
			IInfrastructureResource lastFeasibleResource) {
		// Uses the shared empty set from Collections, which throws UnsupportedOperationException
		// on add, so callers must not add to the failed trains of a non-deadlock result.
		return new DeadlockTestResult(requestEvent, false, lastFeasibleResource,
				Collections.<AbstractTrainSimulator>emptySet());
	}

	/**
	 * The set is stored as given, not copied, so later changes to it show in this result.
	 */
	public static DeadlockTestResult createDeadlock(RequestResourceEvent requestEvent,
			Set<AbstractTrainSimulator> failedTrains) {
		return new DeadlockTestResult(requestEvent, true, null, failedTrains);
	}

	private DeadlockTestResult(RequestResourceEvent requestEvent, boolean isDeadlock,
			IInfrastructureResource lastFeasibleResource, Set<AbstractTrainSimulator> failedTrains) {
		this.requestEvent = requestEvent;
		this.isDeadlock = isDeadlock;
		this.lastFeasibleResource = lastFeasibleResource;
		this.failedTrains = failedTrains;
	}

	public boolean isDeadlock() {
		return isDeadlock;
	}

	public RequestResourceEvent getRequestEvent() {
		return requestEvent;
	}

	public IInfrastructureResource getLastFeasibleResource() {
		return lastFeasibleResource;
	}

	/**
	 * @return the trains that could not pass in the test (empty without a deadlock)
	 */
	public Set<AbstractTrainSimulator> getFailedTrains() {
		return failedTrains;
	}

	public OverlapInBanker getOverlapOfRequester() {
		return overlapOfRequester;
	}

	public void setOverlapOfRequester(OverlapInBanker overlapOfRequester) {
		this.overlapOfRequester = overlapOfRequester;
	}

	@Override
	public String toString() {
		return new StringBuilder("DeadlockTestResult [deadlock=").append(isDeadlock).append(", request=")
				.append(requestEvent).append(", lastFeasibleResource=").append(lastFeasibleResource)
				.append(", failedTrains=").append(failedTrains).append("]").toString();
	}

	private final RequestResourceEvent requestEvent;
	private final boolean isDeadlock;
	private final IInfrastructureResource lastFeasibleResource;
	private final Set<AbstractTrainSimulator> failedTrains;
	/**
	 * Stays null until setOverlapOfRequester is called; DeadlockLogger then writes an empty last
	 * field.
	 */
	private OverlapInBanker overlapOfRequester;
}
