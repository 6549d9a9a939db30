/*
 * Defines how infrastructure elements are stored and looked up: finding all of them or those of a
 * station, storing and removing single elements, and storing neighbour relations for a collection
 * of elements. It also loads neighbour relations for a whole network and orders infrastructure
 * objects by their position on one link.
 */
package cymenia.infrastructure.service;

import java.util.Collection;
import java.util.Map;

import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.object.dto.InfrastructureObject;

public interface IInfrastructureElementService {
	public Collection<InfrastructureElement> findElements();

	public Collection<InfrastructureElement> findElementsByStation(Station station);

	public InfrastructureElement storeElement(InfrastructureElement element);

	public void removeElement(InfrastructureElement element);

	public void storeNeighbours(Collection<InfrastructureElement> elements);

	public Map<Integer, InfrastructureElement> loadNeighbours(Network network);

	/**
	 * @return the objects on the given link, ordered by their position on it
	 */
	public Collection<InfrastructureObject> sortObjectsByLink(Collection<InfrastructureObject> objects, Link link);
}
