/*
 * A conflict of type DISPATCHING that carries the request and the competing trains. The collection
 * is stored by reference, so later changes by the caller show through.
 */
package cymenia.dispatching.conflict;

import java.util.Collection;

import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class DispatchingConflict extends Conflict {

	/**
	 * A static factory that only forwards to the public constructor.
	 */
	public static DispatchingConflict getInstance(Time time, RequestResourceEvent requestEvent, 
			Collection<AbstractTrainSimulator> conflictTrains) {
		return new DispatchingConflict(time, requestEvent, conflictTrains);
	}

	public DispatchingConflict(Time time, RequestResourceEvent requestEvent,
			Collection<AbstractTrainSimulator> conflictTrains) {
		super(time, ConflictType.DISPATCHING);

		this.requestEvent = requestEvent;
		this.conflictTrains = conflictTrains;
	}
}
