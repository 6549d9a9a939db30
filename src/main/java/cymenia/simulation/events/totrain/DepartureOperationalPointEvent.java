/*
 * Tells a train simulator that its train departs from an operational point at the scheduled time.
 * The factory calls the protected constructor, and the point is read only by toString and
 * getEventString, since this class offers no getter for it.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Event of a train departing from an operational point.
 */
public class DepartureOperationalPointEvent extends AbstractEventToTrain{
	
	public static DepartureOperationalPointEvent create(Time scheduleTime, IOperationalPoint operationalPoint, AbstractTrainSimulator listener){
		return new DepartureOperationalPointEvent(scheduleTime,operationalPoint,listener);
	}
	
	protected DepartureOperationalPointEvent(Time scheduleTime,IOperationalPoint operationalPoint,AbstractTrainSimulator listener){
		super(scheduleTime,listener);
		this.operationalPoint=operationalPoint;
	}

	@Override
	public String toString() {
		// The bracketed tag is the only difference from getEventString. Both need a non-null point
		// and a listener with a train.
		StringBuffer sb=new StringBuffer("[DepartureOperationalPointEvent]:");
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
