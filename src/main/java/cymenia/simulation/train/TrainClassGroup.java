package cymenia.simulation.train;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cymenia.rollingstock.dto.TrainClass;

/**
 * a named set of train classes, used to aggregate disturbances and delays
 */
public class TrainClassGroup {

	/**
	 * the group a train class was last put into
	 */
	private static final Map<TrainClass, TrainClassGroup> groupMap = new HashMap<>();

	private final String name;
	private final Set<TrainClass> classes;

	public TrainClassGroup(String name, Set<TrainClass> classes) {
		this.name = name;
		this.classes = new HashSet<>(classes);
		for (TrainClass trainClass : classes) {
			groupMap.put(trainClass, this);
		}
	}

	public static TrainClassGroup getTrainClassGroup(TrainClass trainClass) {
		return groupMap.get(trainClass);
	}

	public String getName() {
		return name;
	}

	public boolean isInclude(TrainClass trainClass) {
		return classes.contains(trainClass);
	}

	@Override
	public String toString() {
		return name;
	}
}
