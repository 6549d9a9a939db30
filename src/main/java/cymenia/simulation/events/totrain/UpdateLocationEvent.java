/*
 * Sends a train simulator a new dynamic state; the schedule time is taken from the dynamics, so
 * the event is scheduled at the moment that state describes.
 */
package cymenia.simulation.events.totrain;

import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Event setting the location, velocity and time of a train.
 */
public class UpdateLocationEvent extends AbstractEventToTrain {

	public static UpdateLocationEvent create(TrainDynamics dynamics, AbstractTrainSimulator listener) {
		return new UpdateLocationEvent(dynamics, listener);
	}

	/**
	 * dynamics must not be null, since its time is read in the super call.
	 */
	private UpdateLocationEvent(TrainDynamics dynamics, AbstractTrainSimulator listener) {
		super(dynamics.getTime(), listener);
		this.dynamics = dynamics;
	}

	public TrainDynamics getTrainDynamics() {
		return dynamics;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[UpdateLocationEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getListener().getTrain().toString());
		sb.append(" :");
		sb.append(dynamics.toString());
		return sb.toString();
	}

	/**
	 * Same text as toString without the class tag, and with a space instead of " :" before the
	 * dynamics.
	 */
	@Override
	public String getEventString() {
		StringBuffer sb = new StringBuffer(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getListener().getTrain().toString());
		sb.append(" ");
		sb.append(dynamics.toString());
		return sb.toString();
	}

	private final TrainDynamics dynamics;
}
