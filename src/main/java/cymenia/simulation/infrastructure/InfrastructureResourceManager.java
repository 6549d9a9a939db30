/*
 * Grants and releases infrastructure for simulated trains: each train's pending request is kept,
 * and every request, release or outside retry runs one allocation round. A round filters pending
 * requests against current occupancy and deadlock-tests the survivors in parallel with Banker. It
 * then hands the passed ones to the dispatching system and grants movement authorities in the
 * order that system returns, occupying the granted edges. Occupancy lives in allocationMap, one
 * allocation per infrastructure element, which both the conflict check and the deadlock tests
 * read. Trains using ETCS3 moving block may have a blocked edge cut to its free part instead of
 * being refused.
 */
package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cymenia.atp.ATPSystem;
import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.ConflictType;
import cymenia.dispatching.conflict.DeadlockConflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.deadlock.Banker;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.logs.InfrastructureOccupancyAndPendingLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class InfrastructureResourceManager {
    /**
     * Package-private; InfrastructureSimulator creates its instance in its own constructor. The
     * LinkedHashSet assigned here replaces the field's initial HashSet, so active trains iterate
     * in the order they were first added.
     */
    InfrastructureResourceManager(IEventManager eventManager, DispatchingSystem dispatchingSystem) {
        this.eventManager = eventManager;
        this.allocationMap = new LinkedHashMap<>();
        this.requestMap = new LinkedHashMap<>();
        this.activeTrainSet = new LinkedHashSet<>();
        this.dispatchingSystem = dispatchingSystem;
    }

    public void processRequestEvent(RequestResourceEvent requestEvent) {
        // Debug output, printed only for the train whose number equals traceNumber.
        if (requestEvent.getSource().getTrain().getNumber().equals(traceNumber)) System.out.println(requestEvent);
        // Keyed by train, so a newer request from the same train replaces its earlier one while
        // keeping that train's place in the processing order.
        requestMap.put(requestEvent.getSource(), requestEvent);
        // The train is marked pending before the round, which may grant this very request at once.
        requestEvent.getSource().getTrain().pend();



        processRequests(requestEvent.getScheduleTime());
    }

    public void processReleaseEvent(ReleaseResourceEvent releaseEvent) {
        if (releaseEvent.getSource().getTrain().getNumber().equals(traceNumber)) System.out.println(releaseEvent);
        // The allocation is freed first so that the retry at the end of this method sees the
        // released edges as free.
        release(releaseEvent.getSource(), releaseEvent.getResource());
        releaseEvent.getSource().releaseResource(releaseEvent);
        dispatchingSystem.getTrainRunPredictor().updateBlockingTimeStairway(releaseEvent);
        // Logs the occupancy interval from the grant time recorded on the train up to this release
        // time.
        occupancyAndPendingLogger.logOccupancy(releaseEvent.getSource(),releaseEvent.getResource(),releaseEvent.getSource().getOccupancy(releaseEvent.getResource()).getGrantTime(),releaseEvent.getScheduleTime());
        processRequests(releaseEvent.getScheduleTime());
    }


    /**
     * Returns false without touching pending durations or predictions when no request is free of
     * occupancy conflicts, even if requests are still waiting; otherwise returns true while any
     * request stays pending after granting.
     */
    public boolean processRequests(Time time) {
        List<RequestResourceEvent> feasibleRequests = getOccupancyConflictFreeRequestes(time);
        // The early return also keeps the deadlock-test thread pool from being built with zero
        // threads, which Executors rejects.
        if (feasibleRequests.size() == 0) return false;
        Set<AbstractTrainSimulator> allInvolvedTrains  = getAllInvolvedTrains(feasibleRequests);

        List<DeadlockTestResult> passedResults = getPassedResultsWithDeadlockTest(feasibleRequests, allInvolvedTrains, time);

        // Bookkeeping covers every pending request, not only the feasible ones, and runs before
        // any grant in this round.
        for (RequestResourceEvent requestEvent : requestMap.values()) {
            // A train with no predicted blocking time yet is taken as newly active: it joins
            // activeTrainSet, which makes it part of every later deadlock test.
            if (dispatchingSystem.getTrainRunPredictor().getPredictiedBlockingTimeMap().get(requestEvent.getSource()) == null) {
                activeTrainSet.add(requestEvent.getSource());
                dispatchingSystem.getTrainRunPredictor().initPrediction(requestEvent, time);
                dispatchingSystem.sendOccupancyMessages(time, requestEvent.getSource());
            }

            // Time the request has waited; a request scheduled at 100 s and still pending at 145 s
            // records a 45-second gap on each requested resource.
            Duration pending = time.getDifference(requestEvent.getScheduleTime());
            for (IInfrastructureResource resource : requestEvent.getRequestedResources()) {
                dispatchingSystem.setPendingDetail(requestEvent.getSource(), resource, pending);
            }
            dispatchingSystem.getTrainRunPredictor().updateBlockingTimeStairway(requestEvent, time);
            dispatchingSystem.sendOccupancyMessages(time, requestEvent.getSource());
        }

        // Uses the involved-train set built before any grant; each grant removes its request from
        // requestMap, so the return value reflects this round's grants.
        issueMovementAuthorities(passedResults, allInvolvedTrains, time);
        return !requestMap.isEmpty();
    }


    /**
     * Active trains plus inactive trains that have a feasible request; inactive trains whose
     * requests are blocked stay out of the deadlock tests.
     */
    private Set<AbstractTrainSimulator> getAllInvolvedTrains(List<RequestResourceEvent> feasibleRequests) {
        Set<AbstractTrainSimulator> allInvolvedTrains = new HashSet<>();
        allInvolvedTrains.addAll(activeTrainSet);
        for (RequestResourceEvent request: feasibleRequests) {
            if (request.getSource().getTrain().getStatus() == SimpleTrain.INACTIVE) allInvolvedTrains.add(request.getSource());

        }
        return allInvolvedTrains;
    }

    /**
     * Builds the candidate list for the round: a request is kept when none of its nonzero-length
     * edges clashes with another train's occupation and it is not inside its deadlock back-off.
     * Clashes are recorded on the request as OccupancyConflicts.
     */
    private List<RequestResourceEvent> getOccupancyConflictFreeRequestes(Time time) {
        List<RequestResourceEvent> feasibleRequests = new ArrayList<>();

        // test occupancy conflicts
        for (RequestResourceEvent requestEvent : requestMap.values()) {
            OccupancyConflict occupancyConflict = null;
            for (IInfrastructureResource requestedResource : requestEvent.getRequestedResources()) {
                for (LinkEdge checkedEdge : requestedResource.getPath().getEdges()) {
                    // Zero-length edges cannot clash, so they are skipped.
                    if (checkedEdge.getLength().getMeter() == 0) continue;
                    // No allocation means nothing on this element has been occupied yet, so the
                    // edge is free.
                    IInfrastructureElementAllocation allocation = allocationMap.get(checkedEdge.getLink().getInfrastructureElement());
                    if (allocation != null) {
                        // Fixed-block trains: any other occupier of the edge whose occupied
                        // resources overlap the requested resource in any way blocks the request.
                        if (!requestEvent.getSource().getTrainDefinition().isSupport(ATPSystem.ETCS3)) {
                            for (AbstractTrainSimulator occupier : allocation.getOccupiers(checkedEdge)) {
                                // A train's own occupation never blocks it.
                                if (occupier.equals(requestEvent.getSource())) continue;
                                for (IInfrastructureResource occupierResource : occupier.getOccupiedResources()) {
                                    OverlapType overlapType = requestedResource.getOverlapType(occupierResource);
                                    if (overlapType.equals(OverlapType.NONE)) continue;


                                    // The first overlapping occupier found is the one recorded in
                                    // the conflict.
                                    occupancyConflict = OccupancyConflict.create(time, requestEvent, occupier);

                                    requestEvent.addResultedConflict(occupancyConflict);

                                    // test one by one for an infrastructure resource
                                    break;
                                }
                                // test one by one for an edge
                                if (occupancyConflict != null) break;
                            }

                        } else {
                            // for movingblock, we allow to cut the overlaped edge to only request the free sub-edge
                            Object[] checkResult = findFeasibleEdgeForMovingblock(requestEvent.getSource(),checkedEdge, allocation.getOccupiers(checkedEdge));
                            // Slot 0 holds the free part of the edge, or null when the edge is
                            // fully taken; slot 1 holds the occupier that last shortened it.
                            LinkEdge feasibleEdge = (LinkEdge)checkResult[0];
                            AbstractTrainSimulator occupier = checkResult[1] != null? (AbstractTrainSimulator)checkResult[1]:null;
                            // Equal length means no other occupier cut the edge, so checking moves
                            // on; otherwise the request is shrunk or refused at this edge.
                            if (feasibleEdge == null || !feasibleEdge.getLength().equals(checkedEdge.getLength())) {
                                MovingBlockResource feasibleResource = buildFeasibleResource(requestedResource,checkedEdge,feasibleEdge);
                                // An inactive train must get at least its own length: a 400 m
                                // train offered a 150 m path gets a conflict instead.
                                if(feasibleResource != null && requestEvent.getSource().getTrain().getStatus() == SimpleTrain.INACTIVE &&
                                        feasibleResource.getPath().getLength().compareTo(requestEvent.getSource().getTrain().getDefinition().getLength()) < 0) feasibleResource = null;
                                if (feasibleResource != null) {
                                    // The request now asks only for the path up to the free part
                                    // of this edge, and the remaining edges of this resource are
                                    // not checked.
                                    requestEvent.updateFeasibleResource(feasibleResource);
                                    break;
                                }
                                // Nothing usable lies before the blocked point, so the request
                                // conflicts with the occupier that cut the edge.
                                occupancyConflict = OccupancyConflict.create(time, requestEvent, occupier);
                                requestEvent.addResultedConflict(occupancyConflict);
                                break;
                            }
                        }
                    }
                    if (occupancyConflict != null) break;
                }
            }
            if (occupancyConflict == null) {
                Conflict lastConflict = requestEvent.getConflictHistory().size()>0 ? requestEvent.getConflictHistory().get(requestEvent.getConflictHistory().size()-1):null;
                if (lastConflict != null && lastConflict.getConflictType().equals(ConflictType.DEADLOCK) && time.compareTo(lastConflict.getTime().add(deadlockTestInterval)) < 0) continue;
                feasibleRequests.add(requestEvent);
            }
        }
        return feasibleRequests;
    }

    /**
     * this is for etcs3 moving block when a request edge overlapped with other trains' edges
     */
    private Object[] findFeasibleEdgeForMovingblock(AbstractTrainSimulator requester, LinkEdge requestEdge, Collection<AbstractTrainSimulator> occupiers) {
        // Cuts a copy of the requested edge against every edge occupied by other trains; the copy
        // keeps shrinking, so a later occupier only sees what earlier ones left.
        Object[] result = new Object[2];

        LinkEdge currentEdge = LinkEdge.create(requestEdge.getLink(), requestEdge.getStartLength(),requestEdge.getEndLength());
        AbstractTrainSimulator currentOccupier = null;
        search:
        for (AbstractTrainSimulator occupier : occupiers) {
            if (occupier.equals(requester)) continue;
            for (IInfrastructureResource occupierResource : occupier.getOccupiedResources()) {
                for (LinkEdge anotherEdge : occupierResource.getPath().getEdges()) {
                    LinkEdge cuttedEdge = currentEdge.removeOverlap(anotherEdge);
                    if (cuttedEdge == null) {
                        // totally overlapped between requestEdge and other edge
                        currentEdge = cuttedEdge;
                        currentOccupier = occupier;
                        // Nothing is left to cut, so the remaining occupiers are not examined.
                        break search;
                    }
                    // Only a real shrink counts: cutting 500 m down to 200 m keeps the 200 m edge,
                    // and the rest of this occupier resource's edges are skipped.
                    if (cuttedEdge.getLength().getMeter() < currentEdge.getLength().getMeter()) {
                        currentEdge = cuttedEdge;
                        currentOccupier = occupier;
                        break;
                    }
                }
            }
        }

        result[0] = currentEdge;
        result[1] = currentOccupier;

        return result;
    }

    /**
     * Rebuilds the requested path up to the blocked edge, putting its free part in its place when
     * there is one: edges of 100 m and 200 m, with the 200 m one cut to 50 m, give a 150 m path.
     * Edges after the blocked one are dropped, and a zero-length result returns null.
     */
    private MovingBlockResource buildFeasibleResource(IInfrastructureResource requestedResource, LinkEdge checkedEdge, LinkEdge feasibleEdge) {
        LinkPath path = LinkPath.create();
        for (LinkEdge edge : requestedResource.getPath().getEdges()) {
            if (!edge.equals(checkedEdge)) {
                path.append(edge);
            }else {
                if (feasibleEdge != null) path.append(feasibleEdge);
                break;
            }
        }
        if (path.getLength().getMeter() > 0) {
            return MovingBlockResource.create(path);
        }else {
            return null;
        }

    }

    /**
     * Dead-lock test for all feasible requests
     */
    private List<DeadlockTestResult> getPassedResultsWithDeadlockTest(List<RequestResourceEvent> feasibleRequests, Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {


        List<DeadlockTestResult> passedResults = new ArrayList<>();

        // One thread per feasible request, so all Banker tests run at once against the same
        // allocationMap and its current occupancy.
        ExecutorService pool = Executors.newFixedThreadPool(feasibleRequests.size());
        List<Future<DeadlockTestResult>> futures = new ArrayList<>();
        for (int i=0;i< feasibleRequests.size(); i++) {
            RequestResourceEvent requestEvent = feasibleRequests.get(i);
            Banker deadlockTester = Banker.getInstance(requestEvent, allocationMap, getOtherInvolvedTrains(allInvolvedTrains, requestEvent.getSource()), time);
            futures.add(pool.submit(deadlockTester));
        }
        // Stops new submissions; tests already submitted still run to completion.
        pool.shutdown();

        // Results are read in submission order, and get blocks until each test ends.
        for (Future<DeadlockTestResult> future : futures) {
            try {
                DeadlockTestResult result = future.get();
                // A null result or a failed test drops the request from this round without any
                // conflict record, so it is tried again next round.
                if (result != null) {
                    if (!result.isDeadlock()) {
                        passedResults.add(result);
                    } else {
                        // The recorded deadlock starts the back-off checked in
                        // getOccupancyConflictFreeRequestes.
                        result.getRequestEvent().addResultedConflict(DeadlockConflict.getInstance(time, result));
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        return passedResults;
    }

    /**
     * Grants in the order the dispatching system returns, and returns true when at least one
     * authority was issued.
     */
    private boolean issueMovementAuthorities(List<DeadlockTestResult> passedResults, Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
        boolean hasIssued = false;

        List<DeadlockTestResult> dispatchingResults = dispatchingSystem.DispatchAllPassedRequests(passedResults, allInvolvedTrains, time);


        for (DeadlockTestResult preTestResult: dispatchingResults) {
            RequestResourceEvent requestEvent = preTestResult.getRequestEvent();
            DeadlockTestResult result = preTestResult;
            // Once something is granted, allocationMap has changed and the parallel result is
            // stale, so later requests are tested again, synchronously, against the new occupancy.
            if (hasIssued) {
                // recheck
                Banker deadlockTester = Banker.getInstance(requestEvent, allocationMap, getOtherInvolvedTrains(allInvolvedTrains, requestEvent.getSource()), time);
                result = deadlockTester.testDeadlock();
                if (result.isDeadlock()) {
                    requestEvent.addResultedConflict(DeadlockConflict.getInstance(time, result));
                    // A failed recheck leaves the request pending in requestMap for a later round.
                    continue;
                }
            }
            // The request leaves the pending map before granting, which frees the train's slot for
            // its next request.
            requestMap.remove(requestEvent.getSource());

            MovementAuthority ma = grantMovementAuthority(requestEvent.getScheduleTime(), time, getNewGrantedResourcesForMA(requestEvent, result), requestEvent.getSource());
            // Appends a none-conflict with the grant time to the conflict history, which the
            // pending log reads next.
            requestEvent.addResultedConflict(Conflict.createNoneConflict(requestEvent,time));
            grantedRequests.add(requestEvent);
            occupancyAndPendingLogger.logPendingNodesForGrantedRequest(requestEvent.getSource(),requestEvent.getConflictHistory(),requestEvent.getScheduleTime(),time);
            MovementAuthorityGrantedEvent maEvent = MovementAuthorityGrantedEvent.creat(ma, requestEvent.getSource());
            eventManager.raiseEventToTrain(maEvent);
            hasIssued = true;

        }

        return hasIssued;

    }



    /**
     * Fixed-block trains may receive more than they asked for: if the deadlock test reports a last
     * feasible resource outside the request, the train's maximum required resources are granted up
     * to and including it. E.g. maximum R1..R5, request R1,R2 and last feasible R4 give R1..R4; if
     * R4 were not in the maximum list, all of it would be granted.
     */
    private List<IInfrastructureResource> getNewGrantedResourcesForMA(RequestResourceEvent requestEvent, DeadlockTestResult result) {
        List<IInfrastructureResource> resourcesForMA = requestEvent.getRequestedResources();
        // Moving-block requests were already cut to their feasible part, so they are granted as
        // they stand.
        if(requestEvent.getSource().getTrainDefinition().isSupport(ATPSystem.ETCS3)) return resourcesForMA;

        if (result.getLastFeasibleResource() != null && !requestEvent.getRequestedResources().contains(result.getLastFeasibleResource())) {
            resourcesForMA = new ArrayList<>();
            for (IInfrastructureResource resource : requestEvent.getSource().getMaximumRequiredResources()) {
                resourcesForMA.add(resource);
                if (resource.equals(result.getLastFeasibleResource())) return resourcesForMA;
            }
        }
        return resourcesForMA;
    }

    /**
     * Collects the requester plus every train linked to it through a chain of shared junctions.
     * E.g. requester on J1, B on J1 and J2, C on J2 only: B joins via J1, and C joins via J2, in
     * the same pass if B was reached first or else in the next pass.
     */
    private Set<AbstractTrainSimulator> getOtherInvolvedTrains(Set<AbstractTrainSimulator> allInvolvedTrains, AbstractTrainSimulator requester) {
        Set<AbstractTrainSimulator> involvedTrains = new HashSet<>();
        Set<InfrastructureElement> involvedJunctions = new HashSet<>();

        involvedTrains.add(requester);
        involvedJunctions.addAll(requester.getInvolvedJunctions());

        boolean hasNewTrainFound = true;
        // Stops when every candidate is included or a full pass adds nobody.
        while (involvedTrains.size() != allInvolvedTrains.size() && hasNewTrainFound) {
            hasNewTrainFound = false;
            for (AbstractTrainSimulator train : allInvolvedTrains) {
                if (involvedTrains.contains(train)) continue;

                boolean hasCommonJunctionFound = false;
                for (InfrastructureElement junction : train.getInvolvedJunctions()) {
                    if (involvedJunctions.contains(junction)) {
                        involvedTrains.add(train); // pick up the new found train
                        hasCommonJunctionFound = true;
                        hasNewTrainFound = true;
                        break;
                    }
                }
                // Only an included train's junctions widen the set, so trains reach the group
                // solely through shared junctions.
                if(hasCommonJunctionFound) involvedJunctions.addAll(train.getInvolvedJunctions()); //enlarge junction set, only if a train is found
            }
        }

        return involvedTrains;
    }

    /**
     * Drops the train from deadlock tests and pending requests; its allocations are not released
     * here.
     */
    public void processTrainTerminateEvent(TrainTerminateEvent event) {
        activeTrainSet.remove(event.getTerminatedTrain());
        requestMap.remove(event.getTerminatedTrain());
    }

    public IInfrastructureElementAllocation getInfrastructureElementAllocation(InfrastructureElement element) {
        return allocationMap.get(element);
    }

    public InfrastructureOccupancyAndPendingLogger getOccupancyAndPendingLogger() {
        return occupancyAndPendingLogger;
    }

    /**
     * Builds the whole path before occupying anything, so a resource whose path cannot be appended
     * yields null with no edge occupied.
     */
    private MovementAuthority grantMovementAuthority(Time requestTime, Time grantTime, List<IInfrastructureResource> newGrantedresources, AbstractTrainSimulator requester) {
        LinkPath newGrantedPath = LinkPath.create();
        for (IInfrastructureResource resource: newGrantedresources) {
            if (!newGrantedPath.append(resource.getPath())) {
                return null;
            }
        }
        for (IInfrastructureResource resource : newGrantedresources) {
            occupy(requester,resource);
        }

        // The train takes the path and resources, and the authority it then holds is returned.
        requester.grantRequestedMA(newGrantedPath, newGrantedresources, requestTime, grantTime);

        return requester.getMovementAuthority();
    }


    /**
     * Elements without an allocation are skipped, since nothing there was ever occupied.
     */
    private void release(AbstractTrainSimulator occupier, IInfrastructureResource resource) {
        for (LinkEdge edge : resource.getPath().getEdges()) {
            IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
            if (allocation != null) allocation.release(occupier, edge);
        }
    }

    /**
     * Creates an element's allocation on its first occupation, a TrackAllocation for tracks and a
     * JunctionAllocation for any other element, then records the edge in it; several edges on one
     * element share that allocation.
     */
    private void occupy(AbstractTrainSimulator occupier, IInfrastructureResource resource) {
        for (LinkEdge edge : resource.getPath().getEdges()) {
            IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
            if (allocation == null) {
                InfrastructureElement element = edge.getLink().getInfrastructureElement();
                if (element instanceof Track) {
                    allocation = TrackAllocation.create((Track)element);
                } else {
                    allocation = JunctionAllocation.create(element);
                }
                allocationMap.put(element, allocation);
            }
            allocation.occupy(occupier, edge);
        }
    }

    /**
     * Train number whose requests and releases are printed for tracing.
     */
    private String traceNumber = "-1";
    private DispatchingSystem dispatchingSystem;
    private IEventManager eventManager;
    private InfrastructureOccupancyAndPendingLogger occupancyAndPendingLogger = new InfrastructureOccupancyAndPendingLogger();
    /**
     * Back-off after a deadlock conflict before the request is tested again.
     */
    private Duration deadlockTestInterval = Duration.fromTotalSecond(60.0);
    /**
     * One allocation per infrastructure element, created lazily in occupy and never removed in
     * this class.
     */
    private Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap;
    /**
     * At most one pending request per train; iteration order sets the checking and bookkeeping
     * order.
     */
    private LinkedHashMap<AbstractTrainSimulator, RequestResourceEvent> requestMap;
    private List<RequestResourceEvent> grantedRequests = new ArrayList<>();
    /**
     * Trains with a started run prediction; they take part in every deadlock test until they
     * terminate.
     */
    private Set<AbstractTrainSimulator> activeTrainSet= new HashSet<>();
}
