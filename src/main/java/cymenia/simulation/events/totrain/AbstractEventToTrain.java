package cymenia.simulation.events.totrain;

import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Event sent to a train simulator, which is its listener and its source.
 */
public abstract class AbstractEventToTrain extends ScheduledEvent {

	protected AbstractEventToTrain(Time scheduleTime, AbstractTrainSimulator listener) {
		super(scheduleTime, listener);
	}

	public AbstractTrainSimulator getListener() {
		return (AbstractTrainSimulator) source;
	}

	@Override
	public abstract String getEventString();
}
