/*
 * Decision service that picks among candidate actions at random and does nothing on start, stop,
 * saving or training.
 */
package cymenia.dispatching;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cymenia.dispatching.reinforcement.Action;
import cymenia.dispatching.reinforcement.State;
import cymenia.units.Duration;

class RandomDispachingService implements IDispatchingService {

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public void saveAction(Action action, Duration currentPending) {

	}

	@Override
	public void training() {

	}

	/**
	 * Draws one random number per action and returns the action with the smallest draw, giving
	 * each an equal chance; an empty list makes actions.get(0) throw.
	 */
	@Override
	public Action determineAction(State state, List<Action> actions) {
		double minValue = Double.MAX_VALUE;
		int index = 0;
		List<Double> results = new ArrayList<Double>();
		for (int i = 0; i < actions.size(); i++) {
			results.add(new Random().nextDouble());
		}
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i) < minValue) {
				index = i;
				minValue = results.get(i);
			}
		}
		return actions.get(index);
	}

}
