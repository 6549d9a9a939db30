/*
 * A graph node for one predicted resource occupancy of one train. It carries its index within the
 * State and a map of float features keyed by the int constants. State creates the nodes and fills
 * the map.
 */
package cymenia.dispatching.reinforcement.feature;

import java.util.HashMap;
import java.util.Map;

import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.train.AbstractTrainSimulator;

public class FeatureNode {
	/**
	 * Feature keys, used as the Integer keys of featureMap.
	 */
	public static final int TIME_TO_RESOURCE_SECONDS = 0;
	public static final int RESOURCE_DURATION_SECONDS = 1;
	public static final int RESOURCE_LENGTH_METERS = 2;

	public FeatureNode(
			AbstractTrainSimulator tr, ResourceOccupancy opc, int idx) {
		this.train = tr;
		this.occupancy = opc;
		this.index = idx;
	}

	/**
	 * @return the train
	 */
	public AbstractTrainSimulator getTrain() {
		return train;
	}

	/**
	 * @return the occupancy
	 */
	public ResourceOccupancy getOccupancy() {
		return occupancy;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @return the featureMap
	 */
	public Map<Integer, Float> getFeatureMap() {
		return featureMap;
	}

	/**
	 * Equality and hash use only the index, so two nodes with the same index are equal whatever
	 * their train or occupancy. State gives each node its own index.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FeatureNode other = (FeatureNode) obj;
		if (index != other.index)
			return false;
		return true;
	}

	private AbstractTrainSimulator train;
	private ResourceOccupancy occupancy;
	private int index;
	/**
	 * A mutable map returned directly by getFeatureMap, which is how State writes the features in.
	 */
	private Map<Integer, Float> featureMap = new HashMap<>();
}
