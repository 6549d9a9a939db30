/*
 * Simulates one train that runs under fixed-block routes, each split into partial routes, which
 * are requested one route at a time but released one partial route at a time. Two cursors are
 * shared by every method: indexOfLastGrantedRoute over routes and releasedPartialRouteIndex over
 * all partial routes counted across routes in order. blockingTimeStairWay gains one occupancy
 * entry per granted partial route in that same global order, so one index addresses a partial
 * route in both. On a granted movement authority, simulateInCurrentMA builds the course from the
 * train head, raises location and operational-point arrival events, then schedules the next route
 * request and the leave events that later reach releaseResource.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.interlocking.dto.InterlockingSetting;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.IDistantSignal;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.ArriveOperationalPointEvent;
import cymenia.simulation.events.totrain.ArriveRequestPointEvent;
import cymenia.simulation.events.totrain.LeaveResourceEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainStartEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.events.totrain.UpdateLocationEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Length;
import cymenia.units.Time;

@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class FDTrainSimulator extends AbstractTrainSimulator {
    
    public static FDTrainSimulator getInstance(
            IEventManager eventManager,
            TripSection tripSection,
            SimpleTrain train,
            List<Route> routes,
            InterlockingSetting ILSetting)
    {
        // Every instance starts with its train marked inactive, before the simulator exists.
        train.setStatus(SimpleTrain.INACTIVE);
        return new FDTrainSimulator(eventManager, tripSection, train, routes, ILSetting);
    }

    private FDTrainSimulator(
            IEventManager eventManager,
            TripSection tripSection,
            SimpleTrain train,
            List<Route> routes, 
            InterlockingSetting ILSetting) 
    {
        super(eventManager, tripSection, train);
        this.routes = routes;
        this.ILSetting = ILSetting;
        // Must follow the assignment of routes, because the junction map is built from them.
        initialInvolvedJunctions();
    }

    /**
     * Return the routes of this train.
     */
    public List<Route> getRoutes() {
        return routes;
    }
    
    @Override
    protected RequestResourceEvent createEventToRequestNextResourceFromOP(Time startTime) {
        // With nothing granted the index is -1, so the first request asks for route 0; the list
        // always holds exactly one route.
        int index = indexOfLastGrantedRoute + 1; // Request the Route just after the last granted Route
        List<Route> routes = new ArrayList<>();
        routes.add(this.routes.get(index));
        return RequestResourceEvent.createRouteRequest(startTime, routes, this);      
    }    
    
    @Override
    protected void onTrainTerminateEvent(TrainTerminateEvent event) {
        // Global partial-route counter across all routes; every partial route after the last
        // released one, whether granted or not, gets a release event at the termination time.
        int index = 0;
        for(Route route : routes) {
            for(PartialRoute partialRoute : route.getPartialRoutes()) {
                if(index > releasedPartialRouteIndex) {
                    eventManager.raiseEventToInfrastructure(ReleaseResourceEvent.create(event.getScheduleTime(), PartialRouteResource.create(partialRoute), this));
                    lastPendingRequestTime = event.getScheduleTime();
                }
                index++;
            }
        }
        getTrain().setStatus(SimpleTrain.TERMINATED);
        terminateTime = event.getScheduleTime();
        // Pending events are cleared before the terminate event is passed on, so nothing scheduled
        // for this train fires afterwards.
        clearAllEvents();
        eventManager.raiseEventToInfrastructure(event);
        if(nextTrainInCirculation != null) {
            // The next train in circulation starts at the later of its own start time and this
            // termination, e.g. planned 08:10 but termination at 08:14 gives 08:14.
            Time startTime = nextTrainInCirculation.getTripSection().getStartTime();
            if(startTime.compareTo(event.getScheduleTime()) < 0) 
                startTime = event.getScheduleTime();
            eventManager.raiseEventToTrain(TrainStartEvent.create(startTime, nextTrainInCirculation) );
        }
    }
    
    @Override
    public LinkedHashSet<IInfrastructureResource> getOccupiedResources() {
        LinkedHashSet<IInfrastructureResource> resources = new LinkedHashSet<>();
        // partialRouteIndex + j is the global index; for routes of 2 and 3 partial routes with
        // released index 2, route 0 adds nothing and route 1 adds global entries 3 and 4.
        int partialRouteIndex = 0;
        for(int i = 0; i <= indexOfLastGrantedRoute; i++) {  //occupied route under last granted route
            Route route = routes.get(i);
            for(int j = 0; j < route.getPartialRoutes().size(); j++) {
                if(partialRouteIndex + j > releasedPartialRouteIndex) { //the partial route is not released
                    resources.add(blockingTimeStairWay.get(partialRouteIndex + j).getResource());
                }
            }
            partialRouteIndex += route.getPartialRoutes().size();
        }
        return resources;
    }

    @Override
    public LinkedHashSet<IInfrastructureResource> getMaximumRequiredResources() {
        LinkedHashSet<IInfrastructureResource> resources = new LinkedHashSet<>();
        // Only routes after the last granted one count; a fresh resource object is created for
        // each partial route.
        for(int i = indexOfLastGrantedRoute + 1; i < routes.size(); i++) {
            Route route = routes.get(i);
            for(PartialRoute partialRoute : route.getPartialRoutes()) {
                resources.add(PartialRouteResource.create(partialRoute)); 
            }
        }
        return resources;    
    }
    
    @Override
    public LinkedHashSet<List<IInfrastructureResource>> getMaximumRequiredResourcesInPartialReleasing(){
        LinkedHashSet<List<IInfrastructureResource>> resources = new LinkedHashSet<>();
        // One list per route, so the caller sees the partial routes of a route as a single unit.
        for(int i = indexOfLastGrantedRoute + 1; i < routes.size(); i++) {//all not granted partial routes
            Route route = routes.get(i);
            List<IInfrastructureResource> routeResources = new ArrayList<>();
            for(PartialRoute partialRoute : route.getPartialRoutes()) {
                routeResources.add(PartialRouteResource.create(partialRoute)); 
            }
            resources.add(routeResources); //resources of a route are granted as a set in partial release
        }
        return resources;
    }
    
    @Override
    public void grantRequestedMA(LinkPath newGrantedPath, List<IInfrastructureResource> newGrantedresources, Time requestTime, Time grantTime) {      
        // The lengths of the new resources are added to the running total, which updateCourse
        // later uses as the length offset of appended course points.
        getTrain().wakeUp();
        IInfrastructureResource lastGrantedResource = newGrantedresources.get(newGrantedresources.size() - 1);
        double totalMeter = totalGrantedMALength.getMeter();
        for (IInfrastructureResource resource : newGrantedresources) {
            totalMeter += resource.getPath().getLength().getMeter();
        }
        totalGrantedMALength = Length.fromMeter(totalMeter);
        // The first grant creates the MA; later grants extend it. The locator is then moved to the
        // last grant time, which on the first grant places the train at rest on its start head
        // position.
        if(MA != null) MA.extend(newGrantedPath, grantTime);
        else MA = MovementAuthority.create(requestTime, grantTime, newGrantedPath);   
        locator.updateTrainDynamicsByTime(MA.getLastGrantTime());
        // Assumes each granted resource is a PartialRouteResource.
        PartialRoute lastGrantedPartialRoute = ((PartialRouteResource)lastGrantedResource).getPartialRoute();
        // One grant may cover several routes: occupancy entries open at the last grant time with
        // no release time and are appended route by route until the route whose last partial route
        // equals the last granted one becomes the new cursor.
        int startRouteIdx = indexOfLastGrantedRoute + 1; 
        for(int i = startRouteIdx; i < routes.size(); i++) {//all not granted routes 
            for(PartialRoute paritalRoute : routes.get(i).getPartialRoutes())
            {   
                ResourceOccupancy resource = ResourceOccupancy.create(
                    PartialRouteResource.create(paritalRoute), 
                    MA.getLastGrantTime(), null);
                blockingTimeStairWay.add(resource);
            }
            PartialRoute lastPartialRoute = routes.get(i).getPartialRoutes().get(routes.get(i).getPartialRoutes().size() - 1);
            if (lastPartialRoute.equals(lastGrantedPartialRoute)) {
                indexOfLastGrantedRoute = i;
                lastPendingRequestTime = null;
                return;
            }          
        }    
    }
    
    @Override
    public void releaseResource(ReleaseResourceEvent event) {
        // The released path leaves the MA, then the cursor moves on and the stairway entry at the
        // new cursor receives the release time, so releases must arrive in partial-route order.
        MA.discardPath(event.getResource().getPath());
        releasedPartialRouteIndex++;
        blockingTimeStairWay.get(releasedPartialRouteIndex).setReleaseTime(event.getScheduleTime());
    }
    
    @Override
    public LinkedHashSet<InfrastructureElement> getInvolvedJunctions() {
        // Returns the map's own set for the first unreleased partial route; once every partial
        // route is released the key is past the end and an empty set is returned.
        LinkedHashSet<InfrastructureElement> junctions = involvedJunctionMap.get(releasedPartialRouteIndex + 1);
        if(junctions == null) junctions = new LinkedHashSet<>();
        return junctions;
    }

    
    /**
     * Initialise the map from each partial route index to the junctions of that
     * partial route and of all following ones.
     */
    private void initialInvolvedJunctions() {
        // Each junction is added to the sets of its own index and all earlier ones; with partial
        // routes 0, 1 and 2 and a junction only in 2, that junction lands in sets 0, 1 and 2, so
        // set i holds the junctions of i and all later partial routes.
        int index = 0;
        for (Route route : routes) {
            for (PartialRoute partialRoute : route.getPartialRoutes()) {
                involvedJunctionMap.put(index, new LinkedHashSet<>());
                for(LinkEdge edge: partialRoute.getPath().getEdges()){
                    // Every element that is not a Track counts as a junction.
                    if (! (edge.getLink().getInfrastructureElement() instanceof Track)) {
                        for(int i = 0; i <= index; i++)
                            involvedJunctionMap.get(i).add(edge.getLink().getInfrastructureElement());
                    }
                }
                index++;
            }         
        }    
    }
    
    @Override
    protected final void simulateInCurrentMA(MovementAuthorityGrantedEvent event) {
        //raise update location and arrive operational point events within the current MA, then schedule request and release events
        TrainDynamics status = locator.getDynamics();
        // Distance of the head from the MA start; the keys of opMap are measured from the same
        // start.
        Length headDistance = MA.findFirstDistance(status.getHeadPosition(), null);
        TreeMap<Length, Set<InfrastructureObject>> opMap = findOperationalPoints(headDistance);
        // Local copy: arrivedOPIndex itself is not changed here.
        int nextArrivedOPIndex =  arrivedOPIndex + 1;
        // A departure deviation is passed only once a departure has been recorded.
        Course courseFromCurrentHead = locator.calculateCourseFromHead(status, MA, nextArrivedOPIndex,
                departuredOPIndex >= 0 ? departureDeviations[departuredOPIndex] : null);
        // With the moving-block flag false, the locator's courseInMA becomes this same course.
        locator.updateCourse(courseFromCurrentHead, headDistance, totalGrantedMALength, MA.getMAPath(), false);
        InfrastructureObject nextOP = getTripSection().getTripElements().get(nextArrivedOPIndex).getOperationalPoint();
        for (Map.Entry<Length, Set<InfrastructureObject>> entry : opMap.entrySet()) {
            Set<InfrastructureObject> operationalPoints = entry.getValue();
            Length validDistance = Length.fromMeter(entry.getKey().getMeter() - headDistance.getMeter());
            // Keys are turned into distances ahead of the head; points more than 1e-6 m behind the
            // head are skipped.
            if(validDistance.getMeter() < -1e-6) continue;
            TrainDynamics targetStatus = courseFromCurrentHead.getDynamics(validDistance,false);
            eventManager.raiseEventToTrain(UpdateLocationEvent.create(targetStatus, this));
            // Every point gets a location update, but only the next expected operational point
            // raises an arrival; the expected index stops at the last trip element so the lookup
            // stays in range.
            for (InfrastructureObject object : operationalPoints)
            if (object instanceof IOperationalPoint && object.equals(nextOP))
            {
                eventManager.raiseEventToTrain(ArriveOperationalPointEvent.create(targetStatus.getTime(), (IOperationalPoint)object, this));               
                if(nextArrivedOPIndex < getTripSection().getTripElements().size() - 1){
                    nextArrivedOPIndex++;
                    nextOP = getTripSection().getTripElements().get(nextArrivedOPIndex).getOperationalPoint();
                }  
            }
        }
        // Request and release scheduling both read the course just built, since courseInMA was set
        // to it above.
        scheduleRequestEvents(courseFromCurrentHead);
        scheduleReleaseEvents(locator.getCourseInMA());
    }
    

    /**
     * Schedule leave resource events for all granted partial routes that are
     * not released yet; existing leave events are not cleared.
     */
    private void scheduleReleaseEvents(Course courseInMA) {
        int partialRouteIndex = 0;
        for(int i = 0; i <= indexOfLastGrantedRoute; i++) {
            Route route = routes.get(i);   
            for(PartialRoute partialRoute : route.getPartialRoutes()) {
                if(partialRouteIndex > releasedPartialRouteIndex) { //the route is not released 
                    // The head position one train length past the end of the partial route, where
                    // the tail clears it; with no such position in the MA this partial route gets
                    // no event yet.
                    RelativePosition releaseHeadPosition = MA.getForwardHeadPosition(partialRoute.getPath().getEndPosition(), getTrain().getDefinition().getLength());
                    if(releaseHeadPosition != null)
                    {   
                        TrainDynamics headDynamics = courseInMA.getDynamicsByPosition(releaseHeadPosition, false);
                        if (headDynamics != null) {    
                            // Release time is the head's arrival there plus the interlocking
                            // after-duration, e.g. 100 s plus 5 s gives 105 s.
                            Time releaseTime = headDynamics.getTime().add(ILSetting.getAfterDuration());
                            TrainDynamics releaseStatus = courseInMA.getDynamics(releaseTime);
                            if (releaseStatus == null) {
                                // Returns rather than continues: if the course ends before this
                                // release time, it ends before those of later partial routes as
                                // well.
                                return;
                            }
                            eventManager.raiseEventToTrain(UpdateLocationEvent.create(releaseStatus, this));
                            eventManager.raiseEventToTrain(LeaveResourceEvent.create(releaseStatus.getTime(), partialRoute, this));
                        }
                        else {   //after required headPostion
                            // With no course point at the clearing position, the leave is
                            // scheduled at the current locator time plus the after-duration.
                            eventManager.raiseEventToTrain(LeaveResourceEvent.create(locator.getDynamics().getTime().add(ILSetting.getAfterDuration()), partialRoute, this));
                        }
                    }
                }
                partialRouteIndex++;
            }             
        }         
    } 
   
    /**
     * Schedules the request for the route after the last granted one at the point where the
     * distance left to the end of the course equals that route's grant distance.
     */
    private void scheduleRequestEvents(Course course) {
        if (indexOfLastGrantedRoute >= routes.size() - 1)
            return;
        Route route = routes.get(indexOfLastGrantedRoute);
        // No request is scheduled while isIncludeDwelledStop reports true for the last granted
        // route and the next operational point.
        if (isIncludeDwelledStop(route.getPath(), arrivedOPIndex + 1))
            return;
        Route requestRoute = routes.get(indexOfLastGrantedRoute + 1);
        Length applyingDistanceInMA = null;
        // The grant distance is computed once per route, from the course current at that moment,
        // and reused by later calls and by getDistanceForGrantingResources.
        Length toRouteDistance = distanceBeforeGrant.get(requestRoute);
        if (toRouteDistance == null) {
            toRouteDistance = calculateDistanceForGrantingResources(requestRoute, course.getInitialStatus(),course.getPath()); 
            distanceBeforeGrant.put(requestRoute, toRouteDistance);
        }
        // Example: a 1200 m course with an 800 m grant distance raises the request 400 m ahead of
        // the head; a grant distance longer than the course is clamped to the course start.
        applyingDistanceInMA = Length.fromMeter(course.getLength().getMeter() - toRouteDistance.getMeter());
        if (applyingDistanceInMA.getMeter() < 0.0) 
            applyingDistanceInMA = Length.fromMeter(0.0);
        TrainDynamics applyingStatus = course.getDynamics(applyingDistanceInMA, false);
        if (applyingStatus == null)
            return;
        eventManager.raiseEventToTrain(UpdateLocationEvent.create(applyingStatus, this));
        eventManager.raiseEventToTrain(ArriveRequestPointEvent.create(
                applyingStatus.getTime(), applyingStatus.getHeadPosition(), requestRoute, this));
    }

  
    @Override
    public Length getDistanceForGrantingResources(List<IInfrastructureResource> resources) {
        // Looks up the route of the first resource; null when no grant distance was computed for
        // that route.
        Route route = ((PartialRouteResource)resources.get(0)).getPartialRoute().getRoute(); // get the route of requested resource
        return distanceBeforeGrant.get(route);  
    }
    
    @Override
    public ResourceOccupancy getOccupancy(IInfrastructureResource resource) {
        // Linear search returning the first entry whose resource is equal.
        for (ResourceOccupancy btsOccupancy : blockingTimeStairWay) {
            if (btsOccupancy.getResource().equals(resource)) { 
                return btsOccupancy;
            }
        }    
        return null;
    }
    
    /**
     *
     * @param route the route to look up among the not granted routes
     * @param initialStatus the train status at the start of the course
     * @param pathBeforeRoute the calculated Course path in MA before the Route
     * @return the distance before the end of the preceding route at which the request is applied
     */
    private Length calculateDistanceForGrantingResources(Route route, TrainDynamics initialStatus, LinkPath pathBeforeRoute) {    
        int lastCheckedOPIndex = getArrivedOPIndex();
        // The search starts after the last granted route; if the route is not found, index stays
        // at the first not granted route.
        int index = indexOfLastGrantedRoute + 1;
        for (int i = index; i < routes.size(); i++){
            if(routes.get(i).equals(route)){
                index = i;
                break;
            }        
        }    
        // The first route has no preceding route, so the request applies at once.
        if(index == 0)
            return Length.fromMeter(0.0);
        // Each candidate is a distance back from the end of the preceding route and defaults to
        // that route's whole length.
        double lastRouteLengthInMeter = routes.get(index - 1).getPath().getLength().getMeter(); // index starts from zero
        double dsMeter = lastRouteLengthInMeter;
        double opMeter = lastRouteLengthInMeter;
        double etcs2Meter = lastRouteLengthInMeter;
        // Only operational points after the last arrived one that lie on the preceding route and
        // have a non-zero dwell count; a later match overwrites an earlier one.
        for (int j = lastCheckedOPIndex + 1; j < getTripSection().getTripElements().size(); j++) {       
            Length length = routes.get(index - 1).getPath().findFirstDistance(
                getTripSection().getTripElements().get(j).getOperationalPoint());
            if(length != null) {
                lastCheckedOPIndex = j;
                if(!getTripSection().getTripElements().get(j).getDwellTimespan().isZero())
                    opMeter = lastRouteLengthInMeter - length.getMeter();
            }
        }
        
        //find the last signal before the required route and decide the request time by its distance to the signal
        if(getTrain().getDefinition().isSupport(ATPSystem.ETCS2)){
            // For an ETCS2 train the candidate is the braking distance: the course from the head
            // to the route start is built, and its last status at the highest velocity marks where
            // braking begins.
            LinkPath brakingPath = pathBeforeRoute.getPartialPath(initialStatus.getHeadPosition()); // from current headposition to the required route start
            Course brakingCourse = Utilities.getCalculator(getTrainDefinition(), getTripSection(), Utilities.OPT_CALCULATOR)
                .buildCourse(initialStatus, brakingPath, getArrivedOPIndex() + 1, getDelay());
            TrainDynamics decelerationStatus = brakingCourse.getLastStatusWithHighestVelocity();
            if (decelerationStatus != null) {
                Length lengthOfBrakingStart =
                        brakingPath.findFirstDistance(decelerationStatus.getHeadPosition(), Length.fromMeter(0.0));
                etcs2Meter = brakingCourse.getLength().getMeter() - lengthOfBrakingStart.getMeter();
            }
        } 
        else {
            // For other trains the candidate is the distance from the route's distant signal to
            // the end of the preceding route.
            IDistantSignal  distantSignal = route.getDistantSignal();
            if (distantSignal != null) {
                Length length = routes.get(index - 1).getPath().findFirstDistance((InfrastructureObject)distantSignal);
                if (length != null) {
                    dsMeter = lastRouteLengthInMeter - length.getMeter();
                }
            }
        }
        // The larger candidate wins, e.g. a dwelling stop 700 m into a 1000 m route gives 300 and
        // a distant signal at 200 m gives 800, so the request applies 800 m before the route end.
        double grantMeter = lastRouteLengthInMeter;
        if (getTrain().getDefinition().isSupport(ATPSystem.ETCS2))
            grantMeter = Math.max(opMeter, etcs2Meter);
        else {
            grantMeter = Math.max(opMeter, dsMeter);
        }
        // When requesting route 1 with no candidate below the full length, the head's offset on
        // route 0 is removed, e.g. 1000 m with the head at 150 m gives 850 m.
        if (index == 1 && grantMeter == lastRouteLengthInMeter) {
            Length headDistance =
                    routes.get(0).getPath().findFirstDistance(initialStatus.getHeadPosition(), Length.fromMeter(0.0));
            if (headDistance != null) 
                grantMeter -= headDistance.getMeter();
        }
        Length length = Length.fromMeter(grantMeter);
        return length;
    }
    
    private List<Route> routes; 
    /**
     * Partial-route global index to the junctions of that and every later partial route.
     */
    private HashMap<Integer, LinkedHashSet<InfrastructureElement>> involvedJunctionMap = new HashMap<>();
    private int indexOfLastGrantedRoute = -1; //index of last granted Route
    private int releasedPartialRouteIndex = -1; //index of last released partial Route
    /**
     * Cached grant distance per route.
     */
    private Map<Route, Length> distanceBeforeGrant = new HashMap<>();
}
