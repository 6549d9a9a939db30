package cymenia.simulation.events.totrain;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Event of a train ending its run; it is handled by the train and then by the infrastructure.
 */
public class TrainTerminateEvent extends AbstractEventToTrain {

	public static TrainTerminateEvent create(Time time, AbstractTrainSimulator train) {
		return new TrainTerminateEvent(time, train);
	}

	private TrainTerminateEvent(Time time, AbstractTrainSimulator train) {
		super(time, train);
	}

	public AbstractTrainSimulator getTerminatedTrain() {
		return getListener();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[TrainTerminateEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getListener().getTrain().toString());
		return sb.toString();
	}

	@Override
	public String getEventString() {
		return "Train terminated";
	}
}
