/*
 * Declares the callbacks a dispatcher uses to check readiness, choose among candidate actions for
 * a state, record actions, and train.
 */
package cymenia.simulation.listeners;

import java.util.List;

import cymenia.dispatching.reinforcement.Action;
import cymenia.dispatching.reinforcement.State;
import cymenia.units.Duration;

public interface IDispatchingListener {

	boolean has_initialized();
	
	int determine_action(State state, List<Action> actions);

	void save_action(Action orgState, Duration duration);

	void training();	
}
