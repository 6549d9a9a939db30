/*
 * Keeps infrastructure elements in memory, grouped first by station id and then by element id, and
 * orders infrastructure objects along a link. storeElement assigns an id from ServiceUtility when
 * the element has none and files it under its station. removeElement and cascadeDelete drop
 * entries and report each removal through serviceUtility.onRemove. The read methods return either
 * fresh lists or unmodifiable live views of the per-station maps.
 */
package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;

public class InfrastructureElementService implements IInfrastructureElementService {

	InfrastructureElementService(ServiceUtility serviceUtility) {
		this.serviceUtility = serviceUtility;
	}

	@Override
	public Collection<InfrastructureElement> findElements() {
		// Copies every station's elements into a new list, so the caller may change the result
		// without touching the store.
		Collection<InfrastructureElement> elements = new ArrayList<InfrastructureElement>();
		for (Map<Integer, InfrastructureElement> entries : elementMap.values()) {
			elements.addAll(entries.values());
		}
		return elements;
	}

	@Override
	public Collection<InfrastructureElement> findElementsByStation(Station station) {
		Map<Integer, InfrastructureElement> elements = elementMap.get(station.getId());
		if (elements != null) {
			// The view is live, so elements stored or removed later for this station show up in
			// it; a station with no entries gets a new, modifiable empty list instead.
			return Collections.unmodifiableCollection(elements.values());

		} else {
			return new ArrayList<InfrastructureElement>();
		}
	}

	@Override
	public InfrastructureElement storeElement(InfrastructureElement element) {
		if (element.getId() == null) {
			element.setPersistedId(serviceUtility.generateId());
		}

		Integer stationId = element.getStation().getId();
		Map<Integer, InfrastructureElement> elements = elementMap.get(stationId);
		if (elements == null) {
			elements = new HashMap<Integer, InfrastructureElement>();
			elementMap.put(stationId, elements);
		}

		// Keyed by id, so storing an element whose id is already present in this station replaces
		// the earlier entry.
		elements.put(element.getId(), element);

		return element;
	}

	@Override
	public void removeElement(InfrastructureElement element) {
		Map<Integer, InfrastructureElement> elements = elementMap.get(element.getStation().getId());
		if (elements != null) {
			elements.remove(element.getId());

		}
		serviceUtility.onRemove(element);
	}

	void cascadeDelete(Station station) {
		Map<Integer, InfrastructureElement> elements = elementMap.get(station.getId());
		if (elements != null) {
			for (InfrastructureElement element : elements.values()) {
				serviceUtility.onRemove(element);
			}
			// onRemove runs for every element before the station's whole inner map is dropped in
			// one step.
			elementMap.remove(station.getId());
		}
	}

	@Override
	public void storeNeighbours(Collection<InfrastructureElement> elements) {
	}

	@Override
	public Map<Integer, InfrastructureElement> loadNeighbours(Network network) {
		return null;
	}

	@Override
	public Collection<InfrastructureObject> sortObjectsByLink(Collection<InfrastructureObject> objects, Link link) {
		// TreeMap orders the buckets by RelativePosition's natural ordering, so positions must be
		// mutually comparable; objects at an equal position share one list and keep their input
		// order.
		TreeMap<RelativePosition, List<InfrastructureObject>> map = new TreeMap<RelativePosition, List<InfrastructureObject>>();
		for (InfrastructureObject object : objects) {
			RelativePosition position = object.getPosition(link);
			if (position != null) {
				map.computeIfAbsent(position, key -> new ArrayList<InfrastructureObject>()).add(object);

			} else if (object.isBidirectional()) {
				position = object.getPosition(link.getReverse());
				if (position != null) {
					map.computeIfAbsent(position.getReverse(), key -> new ArrayList<InfrastructureObject>()).add(object);
				}

			}
		}

		List<InfrastructureObject> sortedObjects = new ArrayList<InfrastructureObject>();
		for (List<InfrastructureObject> objectsAtPosition : map.values()) {
			sortedObjects.addAll(objectsAtPosition);
		}
		return Collections.unmodifiableCollection(sortedObjects);
	}

	private ServiceUtility serviceUtility;

	private Map<Integer, Map<Integer, InfrastructureElement>> elementMap = new HashMap<>();
}
