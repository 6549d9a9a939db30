/*
 * Pluggable strategy the dispatching system calls to choose, record and learn from
 * occupy-or-give-up decisions.
 */
package cymenia.dispatching;

import java.util.List;

import cymenia.dispatching.reinforcement.Action;
import cymenia.dispatching.reinforcement.State;
import cymenia.units.Duration;

public interface IDispatchingService {
	public void start();

	public void stop();

	public Action determineAction(State state, List<Action> actions);

	public void saveAction(Action action, Duration currentPending);

	public void training();
}
