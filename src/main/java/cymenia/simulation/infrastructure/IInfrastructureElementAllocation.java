/*
 * Declares how one track or junction element records which trains occupy which of its edges:
 * occupy and release take a train and an edge and return a boolean result, and getOccupiers lists
 * the trains on one edge.
 */
package cymenia.simulation.infrastructure;

import java.util.Collection;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Which trains occupy which parts of one track or junction.
 */
public interface IInfrastructureElementAllocation {

	InfrastructureElement getInfrastructureElement();

	Collection<AbstractTrainSimulator> getOccupiers(LinkEdge edge);

	boolean occupy(AbstractTrainSimulator train, LinkEdge edge);

	boolean release(AbstractTrainSimulator train, LinkEdge edge);

	boolean isElementFree();

	IInfrastructureElementAllocation cloneAllocation();
}
