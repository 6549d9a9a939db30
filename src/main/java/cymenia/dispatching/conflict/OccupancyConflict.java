/*
 * A conflict of type OCCUPANCY, made through two create factories. One takes a collection of
 * trains and the other takes a single occupying train.
 */
package cymenia.dispatching.conflict;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class OccupancyConflict extends Conflict {
	public static OccupancyConflict create(Time time, RequestResourceEvent requestEvent, 
			Collection<AbstractTrainSimulator> conflictTrains) {
		return new OccupancyConflict(time, requestEvent, conflictTrains);
	}
	
	public static OccupancyConflict create(Time time, RequestResourceEvent requestEvent, 
			AbstractTrainSimulator conflictTrain) {
		// The single-train overload wraps the train in a new one-element ArrayList, so callers
		// always get a collection. A null train becomes a one-element list holding null.
		List<AbstractTrainSimulator> conflictTrains = new ArrayList<AbstractTrainSimulator>();
		conflictTrains.add(conflictTrain);
		return new OccupancyConflict(time, requestEvent, conflictTrains);
	}
	
	/**
	 * Protected, so code outside the package and subclasses must go through create.
	 */
	protected OccupancyConflict(Time time, RequestResourceEvent requestEvent, Collection<AbstractTrainSimulator> conflictTrains) {
		super(time, ConflictType.OCCUPANCY);
		this.requestEvent = requestEvent;
		this.conflictTrains = conflictTrains;
	}
	

}
