/*
 * Tells a train simulator that its train starts at the given time; the event carries only that
 * time and the listener.
 */
package cymenia.simulation.events.totrain;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class TrainStartEvent extends AbstractEventToTrain{

	public static TrainStartEvent create(Time time, AbstractTrainSimulator listener){
		return new TrainStartEvent(time,listener);
	}
	
	private TrainStartEvent(Time time,AbstractTrainSimulator listener){
		super(time,listener);
	}
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer(getScheduleTime().toString());
 		sb.append(" :");
 		sb.append(getListener().getTrain().toString());
		return sb.toString();
	}

	@Override
	public String getEventString() {
		// Fixed text whatever the time or train, while toString shows both.
		return "Train started";
	}

}
