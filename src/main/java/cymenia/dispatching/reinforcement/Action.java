/*
 * A dispatching decision made of an action type id, the State it belongs to and the train it
 * concerns. Instances come only from the two static factories, since the constructor is private.
 */
package cymenia.dispatching.reinforcement;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class Action {
	public State getState() {
		return state;
	}
	public AbstractTrainSimulator getConcernedTrain() {
		return concernedTrain;
	}
	public int getTypeId() {
		return typeId;
	}
	public boolean isEnd() {
		if (typeId == END)
			return true;
		return false;
	}
	
	/**
	 * An end action has no train, and its State is an end State built from the given time.
	 */
	public static Action asENDAction(Time time) {
		return new Action( null, State.asEnd(time), Action.END);
	}
	
	public static Action getInstance( 
			AbstractTrainSimulator train,
			State state,
			int type) {
		return new Action( train, state, type);
	}
	
	private Action( AbstractTrainSimulator train, State state, int type) {
		this.concernedTrain = train;
		this.state = state;
		this.typeId = type;
	}
	
	/**
	 * Type ids that getTypeId is compared against; END is the only value that isEnd accepts.
	 */
	public static final int OCCUPY = 0;
	public static final int GIVEUP = 1;
	public static final int ALTERNATIVEROUTE = 2;
	public static final int END = -1;
	
	protected AbstractTrainSimulator concernedTrain;
	protected State state;
	private int typeId;
}
