/*
 * Records one conflict found in the banker's deadlock test: which train holds a resource, which
 * train needs it, and the resource itself, all fixed at construction. DeadlockTestResult keeps one
 * of these as the overlap that stopped the requester, and its toString text is what DeadlockLogger
 * writes in the last field of a log line.
 */
package cymenia.simulation.deadlock;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * A resource the requester needs and the occupier holds (or will take) in the banker's test.
 */
public class OverlapInBanker {

	public OverlapInBanker(AbstractTrainSimulator occupier, AbstractTrainSimulator requester,
			IInfrastructureResource resource) {
		this.occupier = occupier;
		this.requester = requester;
		this.resource = resource;
	}

	public AbstractTrainSimulator getOccupier() {
		return occupier;
	}

	public AbstractTrainSimulator getRequester() {
		return requester;
	}

	public IInfrastructureResource getResource() {
		return resource;
	}

	@Override
	public String toString() {
		return new StringBuilder("OverlapInBanker [occupier=").append(occupier).append(", requester=")
				.append(requester).append(", resource=").append(resource).append("]").toString();
	}

	private final AbstractTrainSimulator occupier;
	private final AbstractTrainSimulator requester;
	private final IInfrastructureResource resource;
}
