/*
 * Builds and carries a train's request for infrastructure resources at a scheduled time. The
 * static factories turn either a moving-block section or one or more routes into a flat list of
 * resources, then call the private constructor. While the request is handled, each conflict found
 * is appended to the event's history and also pushed to the source train simulator as its conflict
 * status. The final pending time is then read from the last history entry. Events order by
 * schedule time only.
 */
package cymenia.simulation.events.toinfrastructure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.ConflictType;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.MovingBlockResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.FDTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * Event requesting the next infrastructure resources for a train.
 */
public class RequestResourceEvent extends ScheduledEvent implements
 Comparable<RequestResourceEvent>{
	
	/**
	 *resources that requested in the event 
	 */
	private List<IInfrastructureResource> requestedResources;
	
	/**
	 * A RequestResourceEvent isn't created directly but via this function.
	 */
	public static RequestResourceEvent createMovingBlockRequest(Time scheduleTime, 
			LinkPath section,AbstractTrainSimulator source){
		// The request holds exactly one moving-block resource, built from the given section.
		List<IInfrastructureResource> resources=new ArrayList<IInfrastructureResource>();
		resources.add(MovingBlockResource.create(section));
    	RequestResourceEvent event=new RequestResourceEvent(scheduleTime,resources,source);
    	return event;
	}
	
	/**
	 * Wraps the single route in a one-element list and delegates, so both route overloads build
	 * partial-route resources the same way.
	 */
	public static RequestResourceEvent createRouteRequest(Time scheduleTime, 
			Route requestedRoute,AbstractTrainSimulator source){
		List<Route> routes = new ArrayList<Route>();
		routes.add(requestedRoute);
		return createRouteRequest(scheduleTime,routes,source);
	}
	
	/**
	 * A RequestResourceEvent isn't created directly but via this function.
	 */
	public static RequestResourceEvent createRouteRequest(Time scheduleTime, 
			List<Route> requestedRoutes,AbstractTrainSimulator source){
    	List<IInfrastructureResource> resources=new ArrayList<IInfrastructureResource>();
    	// Routes are flattened in order, one resource per partial route: routes A (partial routes
    	// a1, a2) and B (b1) give a1, a2, b1. An empty route list gives an empty request.
    	for(Route requestedRoute: requestedRoutes){
			for(PartialRoute partialRoute:requestedRoute.getPartialRoutes()){
	    		resources.add(PartialRouteResource.create(partialRoute));
	    	}
		}
    	RequestResourceEvent event=new RequestResourceEvent(scheduleTime,resources,source);		
    	return event;
	}
	
	/**
	 *  A RequestResourceEvent isn't created directly but via this function.
	 */
	public static RequestResourceEvent create(Time scheduleTime, 
			List<IInfrastructureResource> requestedResources,AbstractTrainSimulator source){
		// The caller's list is stored as passed, so later changes to it, or by
		// updateFeasibleResource, are seen on both sides.
		RequestResourceEvent event=new RequestResourceEvent(scheduleTime,requestedResources,source);
    	return event;
	}
	
	public static RequestResourceEvent createRequest(Time scheduleTime, 
	 List<IInfrastructureResource> requestedResources,
	 AbstractTrainSimulator source){
	 // Same path as create: the list reaches the private constructor unchanged.
	 RequestResourceEvent reqReso = new RequestResourceEvent(scheduleTime, requestedResources, source);
	 return reqReso;
	}
	
	/**
	 * private constructor to force usage of create method
	 * 
	 * @param scheduleTime
	 * @param requestedResources 
	 * @param source
	 */
	private RequestResourceEvent(Time scheduleTime,List<IInfrastructureResource> requestedResources,AbstractTrainSimulator source) {
		super(scheduleTime,source);this.requestedResources=requestedResources;
	}
	
	@Override
	public AbstractTrainSimulator getSource(){
	    // The cast holds for events built here, since every constructor path passes an
	    // AbstractTrainSimulator as source.
	    return (AbstractTrainSimulator)source;
	}

	public List<IInfrastructureResource> getRequestedResources(){
		return requestedResources;
	}

	/**
	 * Replaces the whole request in place with one moving-block resource, so the stored list must
	 * be mutable; lists built by the factories here are ArrayLists.
	 */
	public void updateFeasibleResource(MovingBlockResource feasibleResource) {
		requestedResources.clear();
		requestedResources.add(feasibleResource);
	}

	/**
	 * The entry is appended before the status is set, so the train's conflict status always
	 * matches the newest history entry.
	 */
	public void addResultedConflict(Conflict conflict){
	    conflictHistory.add(conflict);
	    getSource().setConflictStatus(conflict.getConflictType());
	}

	/**
	 * Gives the difference between the last conflict's time and the schedule time, but only when
	 * that last conflict has type NONE. Example: scheduled at 100 s with a final NONE entry at 130
	 * s gives a difference of 30 s; otherwise the result is null.
	 */
	public Duration getFinalPendingTime(){
	    Time approveTime=null;
	    Conflict lastConflict=conflictHistory.size()>0?
	        conflictHistory.get(conflictHistory.size()-1):null;
	    // Earlier NONE entries are ignored, because only the last entry counts; an empty history
	    // also yields null.
	    if(null!=lastConflict&&lastConflict.getConflictType()
	    		==ConflictType.NONE){
	        approveTime=lastConflict.getTime();
	    }
	    if(null!=approveTime){
	        return approveTime.getDifference(scheduleTime);
	    }
	    return null;
	}

	public List<Conflict> getConflictHistory(){
	    // Returns the live list; appending through it skips the conflict-status update done by
	    // addResultedConflict.
	    return conflictHistory;
	}

	@Override
	public int compareTo(RequestResourceEvent o) {
		// Two requests at the same time compare as 0 even when they come from different trains.
		return getScheduleTime().compareTo(o.getScheduleTime());
	}
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer("[RequestResourceEvent]:");
		sb.append(getScheduleTime().toString());
 		sb.append(" :");
 		sb.append(getSource().getTrain().toString());
 		sb.append(" :");
 		// Each resource is followed by a comma, the last one included.
 		for(IInfrastructureResource resource:requestedResources){
 			sb.append(resource.toString());
 			sb.append(",");
 		}
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// The hash starts from the source's hash. For FDTrainSimulator sources it first folds in
		// the partial-route resources of the maximum required set, in set order, and then the
		// requested partial routes; moving-block resources never contribute.
		int prime=31;
		int result = this.getSource().hashCode();

		if(this.getSource() instanceof FDTrainSimulator){
			LinkedHashSet<IInfrastructureResource> mr=this.getSource().getMaximumRequiredResources();

			for(IInfrastructureResource resource:mr){
				if(resource instanceof PartialRouteResource){
	            // Multiply-and-add with 31, so the same resources in a different order give a
	            // different hash.
	            result = prime * result + resource.hashCode();
				}
	        }
		}
		
		for(IInfrastructureResource resource:requestedResources){
			if(resource instanceof PartialRouteResource){
	            result = prime * result + resource.hashCode();
			}
         }
            
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this==obj){
			return true;
		}
		// The superclass check runs first; after that only the requested lists are compared,
		// element by element through List.equals. The conflict history is not compared.
		if (!super.equals(obj)){
			return false;
		}
		if (getClass() != obj.getClass())
			return false;
		RequestResourceEvent other = (RequestResourceEvent) obj;
		if (requestedResources == null) {
			if (other.requestedResources != null)
				return false;
		} else if (!requestedResources.equals(other.requestedResources))
			return false;
		return true;
	}
	
	/**
	 * Starts empty for each event and is filled only through addResultedConflict.
	 */
	private List<Conflict> conflictHistory=new ArrayList<Conflict>();	
	
}
