/*
 * Tells a train simulator that it has reached the position where it asks for its next resources,
 * carrying that position and the list to request. One factory expands a route into one
 * partial-route resource per partial route, the other takes a ready list. Both end in the
 * protected constructor, and the train reads the list back through getNextResources.
 */
package cymenia.simulation.events.totrain;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Event of a train arriving at the position where it requests its next resources.
 */
public class ArriveRequestPointEvent extends AbstractEventToTrain{
	

	public static ArriveRequestPointEvent create(Time scheduleTime,RelativePosition requestPosition, 
			Route nextRoute,AbstractTrainSimulator listener){
		List<IInfrastructureResource> resources=new ArrayList<IInfrastructureResource>();
		// Partial-route order is kept; a route without partial routes yields an empty list.
		for(PartialRoute partialRoute:nextRoute.getPartialRoutes()){
    		resources.add(PartialRouteResource.create(partialRoute));
    	}
		return new ArriveRequestPointEvent(scheduleTime,requestPosition,resources,listener);
	}

	
	public static ArriveRequestPointEvent create(Time scheduleTime, RelativePosition requestPosition,
			List<IInfrastructureResource> resources, AbstractTrainSimulator listener){
		// The list is stored as passed, so changes made by the caller afterwards show up in this
		// event.
		return new ArriveRequestPointEvent(scheduleTime,requestPosition,resources,listener);
	}
	
	/**
	 * @param scheduleTime
	 * @param requestPosition 
	 * @param nextResources
	 * @param listener
	 */
	protected ArriveRequestPointEvent(Time scheduleTime,RelativePosition requestPosition, 
			List<IInfrastructureResource> nextResources,AbstractTrainSimulator listener){
		super(scheduleTime,listener);
		this.nextResources=nextResources;
		this.requestPosition=requestPosition;
	}

	public List<IInfrastructureResource> getNextResources() {
		return nextResources;
	}
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer("[ArriveRequestPointEvent]:");
		sb.append(getScheduleTime().toString());
 		sb.append(" :");
 		sb.append(getListener().getTrain().toString());
 		sb.append(" Next Resource: ");
 		// Appending the list as an object goes through String.valueOf, so a null list prints as
 		// "null" instead of failing.
 		sb.append(nextResources);
 		sb.append(" Request Position: ");
 		sb.append(requestPosition);
		return sb.toString();
	}
	
	@Override
	public String getEventString() {
		StringBuffer sb=new StringBuffer(getScheduleTime().toString());
 		sb.append(" :");
 		sb.append(getListener().getTrain().toString());
 		sb.append(" Next Resource: ");
 		sb.append(nextResources);
 		sb.append("Request Position");
 		sb.append(requestPosition);
		return sb.toString();
	}
	
	private List<IInfrastructureResource> nextResources;
	
	/**
	 * Has no getter; it is read only by the two text methods.
	 */
	private RelativePosition requestPosition;
}
