/*
 * Records one conflict raised by a resource request: its type, its time, the request event and the
 * trains involved. The constructor fixes the type and time, and subclasses set the protected
 * request and train fields themselves.
 */
package cymenia.dispatching.conflict;

import java.util.Collection;

import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class Conflict {
	public ConflictType getConflictType() {
		return conflictType;
	}

	public Time getTime() {
		return time;
	}

	public RequestResourceEvent getRequestEvent() {
		return requestEvent;
	}
	
	public Collection<AbstractTrainSimulator> getConflictTrains() {
		return conflictTrains;
	}

	/**
	 * A NONE conflict keeps the request but never sets conflictTrains, so getConflictTrains
	 * returns null for it.
	 */
	public static Conflict createNoneConflict(RequestResourceEvent requestEvent, Time time) {
		Conflict conflict = new Conflict(time, ConflictType.NONE);
		conflict.requestEvent = requestEvent;
		return conflict;
	}

	public Conflict(Time time, ConflictType type) {
		this.time = time;
		this.conflictType = type;
	}
		
	protected RequestResourceEvent requestEvent;
	protected Collection<AbstractTrainSimulator> conflictTrains;
	
	private ConflictType conflictType;
	private Time time;
	



}
