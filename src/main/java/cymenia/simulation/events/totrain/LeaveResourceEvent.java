/*
 * Tells a train simulator that, at the scheduled time, it leaves and releases one infrastructure
 * resource. The two factories take either a partial route, wrapped here into a
 * PartialRouteResource, or a ready MovingBlockResource. Both store it under the common resource
 * interface, read back through getReleasingResource.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.MovingBlockResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Event of a train leaving and releasing an infrastructure resource.
 */
public class LeaveResourceEvent extends AbstractEventToTrain{
	
	public static LeaveResourceEvent create(Time scheduleTime, PartialRoute partialRoute,AbstractTrainSimulator listener){
		// Wrapping happens here, so callers that hold only signalling data need not build the
		// resource themselves.
		return new LeaveResourceEvent(scheduleTime,PartialRouteResource.create(partialRoute),listener);
	}
	
	public static LeaveResourceEvent create(Time scheduleTime, MovingBlockResource resource, AbstractTrainSimulator listener){
		return new LeaveResourceEvent(scheduleTime,resource,listener);
	}
	
	protected LeaveResourceEvent(Time scheduleTime,IInfrastructureResource resource,AbstractTrainSimulator listener){
		super(scheduleTime,listener);
		this.resource=resource;
	}

	public IInfrastructureResource getReleasingResource(){
	    return resource;
	}
	
	@Override
	public String toString() {
		// Prefixes a bracketed tag to the same text that getEventString builds; both call toString
		// on the resource, so it must not be null.
		StringBuffer sb=new StringBuffer("[LeavePartialRouteEvent]:");
		sb.append(getScheduleTime().toString());
 		sb.append(" :");
 		sb.append(getListener().getTrain().toString());
 		sb.append(" Released resource: ");
 		sb.append(resource.toString());
		return sb.toString();
	}
	
	@Override
	public String getEventString() {
		StringBuffer sb=new StringBuffer(getScheduleTime().toString());
 		sb.append(" :");
 		sb.append(getListener().getTrain().toString());
 		sb.append(" Released resource: ");
 		sb.append(resource.toString());
		return sb.toString();
	}

	private IInfrastructureResource resource;
}
