/*
 * Tells a train simulator that, at the scheduled time, its train arrives at an operational point.
 * The public factory calls the protected constructor; the point is kept for getOperationalPoint
 * and printed by both text methods.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Event of a train arriving at an operational point.
 */
public class ArriveOperationalPointEvent extends AbstractEventToTrain{
	
	public static ArriveOperationalPointEvent create(Time scheduleTime, IOperationalPoint operationalPoint, AbstractTrainSimulator listener){
		return new ArriveOperationalPointEvent(scheduleTime,operationalPoint,listener);
	}
	
	/**
	 * Protected rather than private, so subclasses can build on it.
	 */
	protected ArriveOperationalPointEvent(Time scheduleTime,IOperationalPoint operationalPoint,AbstractTrainSimulator listener){
		super(scheduleTime,listener);
		this.operationalPoint=operationalPoint;
	}

	public IOperationalPoint getOperationalPoint(){
	    return operationalPoint;
	}
	
	@Override
	public String toString() {
		// Adds a bracketed tag in front of the same text that getEventString builds. Both methods
		// call toString on the point and on the listener's train, so neither may be null.
		StringBuffer sb=new StringBuffer("[ArriveOperationalPointEvent]:");
		sb.append(getScheduleTime().toString());
 		sb.append(" :");
 		sb.append(getListener().getTrain().toString());
 		sb.append(" Operational Point: ");
 		sb.append(operationalPoint.toString());
		return sb.toString();
	}
	
	@Override
	public String getEventString() {
		StringBuffer sb=new StringBuffer(getScheduleTime().toString());
 		sb.append(" :");
 		sb.append(getListener().getTrain().toString());
 		sb.append(" Operational Point: ");
 		sb.append(operationalPoint.toString());
		return sb.toString();
	}

	private IOperationalPoint operationalPoint;
	
}
