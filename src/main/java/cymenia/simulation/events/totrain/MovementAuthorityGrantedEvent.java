/*
 * Tells a train simulator that a movement authority was granted. Unlike the other train events it
 * takes no explicit time: its schedule time is the authority's last grant time.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Event of Movement Authority Granted 
 *
 */
public class MovementAuthorityGrantedEvent extends AbstractEventToTrain{
	
	public static MovementAuthorityGrantedEvent creat(MovementAuthority ma, AbstractTrainSimulator listener){
		return new MovementAuthorityGrantedEvent(ma, listener);
	}
	
	private MovementAuthorityGrantedEvent(MovementAuthority ma, AbstractTrainSimulator listener){
		super(ma.getLastGrantTime(),listener);
		// The authority's text is captured once at construction, so printing shows it as it was
		// when granted, even if the object changes later.
		this.maInfo = ma.toString();
		this.ma = ma;
	}
	
	
	public MovementAuthority getMA(){
		return ma;
	}
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer("[MovementAuthorityGrantedEvent]:");
		sb.append(getScheduleTime().toString());
 		sb.append(" :");
 		sb.append(getListener().getTrain().toString());
 		sb.append(" :");
 		sb.append(this.maInfo);
		return sb.toString();
	}
	
	@Override
	public String getEventString() {
		StringBuffer sb=new StringBuffer(getScheduleTime().toString());
 		sb.append(" :");
 		sb.append(getListener().getTrain().toString());
 		sb.append(this.maInfo);
		return sb.toString();
	}
	

	private final MovementAuthority ma;
	private final String maInfo;
}
