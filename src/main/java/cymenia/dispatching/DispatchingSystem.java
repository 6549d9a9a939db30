/*
 * Decides which resource requests that passed the deadlock test may be granted in one simulation
 * step. DispatchAllPassedRequests looks for requests that touch a junction and are predicted to
 * conflict with another involved train. For these it asks the optional IDispatchingService whether
 * to occupy or give up, defaulting to OCCUPY. It then holds any request whose movement-authority
 * resources overlap one already granted in the same call. Held trains go into a pended set that
 * later requests consult, and per-train waiting durations feed the total pending passed to the
 * service. initialize must run first to create the TrainRunPredictor.
 */
package cymenia.dispatching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.atp.ATPSystem;
import cymenia.dispatching.conflict.DispatchingConflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.reinforcement.Action;
import cymenia.dispatching.reinforcement.State;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.messages.Message;
import cymenia.messages.communication.IMessageListener;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.logs.DispatchingLogger;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class DispatchingSystem implements IMessageListener {

	protected TrainRunPredictor trainRunPredictor;

	protected IDispatchingService dispatchingService;

	private DispatchingLogger dispatchingLogger;

	/**
	 * Trains whose latest request was held; a train leaves the set only when a later request of it
	 * is granted.
	 */
	private Set<AbstractTrainSimulator> pendedTrainSet = new HashSet<AbstractTrainSimulator>();

	private DispachingCommunicator dispComm;

	/**
	 * When true, dispatching decisions and occupancy predictions are sent through dispComm.
	 */
	private boolean isComm = false;

	/**
	 * Waiting time per train and per resource, summed by getTotalPending.
	 */
	private Map<AbstractTrainSimulator, Map<IInfrastructureResource, Duration>> pendingDetailsMap = new HashMap<AbstractTrainSimulator, Map<IInfrastructureResource, Duration>>();

	protected DispatchingSystem(IDispatchingService dispatchingService) {
		this.dispatchingService = dispatchingService;
	}

	/**
	 * Handles results in list order, so an earlier granted result holds back a later overlapping
	 * one. Returns only the granted results, and every held request gets a conflict attached.
	 */
	public List<DeadlockTestResult> DispatchAllPassedRequests(List<DeadlockTestResult> passedResults,
			Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
		List<DeadlockTestResult> grantedResults = new ArrayList<DeadlockTestResult>();
		for (DeadlockTestResult result : passedResults) {
			RequestResourceEvent requestEvent = result.getRequestEvent();
			if (hasJunction(requestEvent) && hasPotentialConflict(requestEvent, allInvolvedTrains)) {
				// If every train it may conflict with is already held, the decision is skipped and
				// the request goes straight to the overlap check.
				if (!giveUpByAllOtherTrains(requestEvent, allInvolvedTrains)) {
					Action dispatchingAction = dispatchSingleRequest(result.getRequestEvent(), allInvolvedTrains, time);
					if (isComm)
						getDispCommunication().sendDispatchingMessage(result.getRequestEvent(), time, dispatchingAction);
					// type 1: the request is pended
					if (dispatchingAction.getTypeId() == Action.GIVEUP) {
						// A given-up request is recorded as a DispatchingConflict and skips the
						// overlap check.
						DispatchingConflict conflict = DispatchingConflict.getInstance(time, requestEvent,
								allInvolvedTrains);
						result.getRequestEvent().addResultedConflict(conflict);
						if (!pendedTrainSet.contains(result.getRequestEvent().getSource()))
							pendedTrainSet.add(result.getRequestEvent().getSource());
						continue;
					}
				} else
					System.out.println("Directly occupy without dispaching - consistent with other decisions");
			}
			// Compared only against results granted earlier in this same call.
			OccupancyConflict conflictWithOtherResults = checkOccupancyConflict(time, result, grantedResults);
			if (conflictWithOtherResults != null) {
				result.getRequestEvent().addResultedConflict(conflictWithOtherResults);
				if (!pendedTrainSet.contains(result.getRequestEvent().getSource()))
					pendedTrainSet.add(result.getRequestEvent().getSource());
			} else {
				grantedResults.add(result);
				if (pendedTrainSet.contains(result.getRequestEvent().getSource()))
					pendedTrainSet.remove(result.getRequestEvent().getSource());
			}
		}
		return grantedResults;
	}

	/**
	 * The state is only built when a service or logger will use it. Without a service the answer
	 * is always OCCUPY, and the state may be null.
	 */
	protected Action dispatchSingleRequest(RequestResourceEvent requestEvent,
			Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
		State state = null;
		Action action = null;
		if (dispatchingService != null || dispatchingLogger != null) {
			state = State.create(requestEvent, time, this);
		}
		if (dispatchingService != null) {
			List<Action> actions = getPossibleActions(state, requestEvent.getSource());
			action = dispatchingService.determineAction(state, actions);
			// Each decision is saved together with the total pending duration at that moment.
			dispatchingService.saveAction(action, getTotalPending());
		} else {
			action = Action.getInstance(requestEvent.getSource(), state, Action.OCCUPY);
		}
		if (dispatchingLogger != null) {
			dispatchingLogger.logAction(action);
		}
		return action;
	}

	private List<Action> getPossibleActions(State state, AbstractTrainSimulator concernedTrain) {
		List<Action> actions = new ArrayList<Action>();
		actions.add(Action.getInstance(concernedTrain, state, Action.OCCUPY));
		actions.add(Action.getInstance(concernedTrain, state, Action.GIVEUP));
		return actions;
	}

	/**
	 * Must run before any dispatching call, since the conflict checks read trainRunPredictor,
	 * which stays null until here.
	 */
	public final void initialize() {
		this.trainRunPredictor = new TrainRunPredictor();
		if (dispatchingService != null) {
			dispatchingService.start();
		}
		if (isComm) {
			initDispComm();
		}
	}

	public void setDispComm(boolean isComm) {
		this.isComm = isComm;
		if (this.isComm)
			initDispComm();
		else {
			if (dispComm != null)
				dispComm.stop();
		}

	}

	/**
	 * The communicator is created and its thread started only once; later calls just register this
	 * system as a listener again.
	 */
	private void initDispComm() {
		if (dispComm == null) {
			dispComm = DispachingCommunicator.getInstance("PULSim_RadioLib_Comm", this);
			dispComm.initializePULSimConn();
			new Thread(dispComm).start();
		}
		dispComm.addMessageListener(this);

	}

	public boolean isComm() {
		return isComm;
	}

	public final void close() {
		if (dispatchingService != null) {
			dispatchingService.stop();
		}
		if (dispComm != null) {
			dispComm.stop();
		}
	}

	/**
	 * Ends an episode: saves an END action with the total pending time, lets the service train,
	 * then stops the communicator.
	 */
	public final void reset(Time time) {
		if (dispatchingService != null) {
			dispatchingService.saveAction(Action.asENDAction(time), getTotalPending());
			dispatchingService.training();
		}
		if (dispComm != null) {
			System.out.println("Stop Disposition Communicator");
			dispComm.stop();
		}
	}

	public TrainRunPredictor getTrainRunPredictor() {
		return trainRunPredictor;
	}

	/**
	 * Sums every recorded duration over all trains and resources. For train A with 30 s and 10 s
	 * and train B with 20 s, the total is 60 s.
	 */
	public Duration getTotalPending() {
		double totalPendingSeconds = 0;
		for (Map<IInfrastructureResource, Duration> trainMap : pendingDetailsMap.values()) {
			for (Duration pending : trainMap.values()) {
				totalPendingSeconds += pending.getTotalSeconds();
			}
		}
		return Duration.fromTotalSecond(totalPendingSeconds);
	}

	/**
	 * Overwrites any earlier duration for the same train and resource.
	 */
	public void setPendingDetail(AbstractTrainSimulator train, IInfrastructureResource resource, Duration duration) {
		if (!pendingDetailsMap.containsKey(train))
			pendingDetailsMap.put(train, new HashMap<IInfrastructureResource, Duration>());
		pendingDetailsMap.get(train).put(resource, duration);
	}

	/**
	 * Missing train or resource entries read as a zero duration.
	 */
	public Duration getPendingDetail(AbstractTrainSimulator train, IInfrastructureResource resource) {
		if (pendingDetailsMap.containsKey(train) && pendingDetailsMap.get(train).containsKey(resource))
			return pendingDetailsMap.get(train).get(resource);
		else
			return Duration.fromTotalSecond(0);
	}

	public void setDispatcingLogger(DispatchingLogger logger) {
		dispatchingLogger = logger;
	}

	public DispatchingLogger getDispatchingLogger() {
		return dispatchingLogger;
	}

	@Override
	public void onMessage(Message message) {

		// Every message type falls to the empty default, so incoming messages have no effect.
		switch (message.getMessageType()) {
		default: {
			break;
		}
		}
	}

	/**
	 * Returns a conflict naming the first granted train whose movement-authority resources overlap
	 * the tested ones in any way other than NONE, or null when none do.
	 */
	private OccupancyConflict checkOccupancyConflict(Time time, DeadlockTestResult testedResult,
			List<DeadlockTestResult> grantedResults) {
		List<IInfrastructureResource> testedResources = getResourcesForMA(testedResult.getRequestEvent(), testedResult);
		for (DeadlockTestResult grantedResult : grantedResults) {
			List<IInfrastructureResource> grantedResources = getResourcesForMA(grantedResult.getRequestEvent(),
					grantedResult);
			for (IInfrastructureResource grantedResource : grantedResources) {
				for (IInfrastructureResource requestedResource : testedResources) {
					OverlapType overlapType = requestedResource.getOverlapType(grantedResource);
					if (!overlapType.equals(OverlapType.NONE)) {
						return OccupancyConflict.create(time, testedResult.getRequestEvent(),
								grantedResult.getRequestEvent().getSource());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Uses the requested resources unless a last feasible resource exists outside them. In that
	 * case it takes the train's maximum required resources up to and including that resource, or
	 * all of them if it never appears.
	 */
	private List<IInfrastructureResource> getResourcesForMA(RequestResourceEvent requestEvent,
			DeadlockTestResult result) {
		List<IInfrastructureResource> resourcesForMA = requestEvent.getRequestedResources();
		if (result.getLastFeasibleResource() == null) {
			// no last feasible resource
		} else if (requestEvent.getRequestedResources().contains(result.getLastFeasibleResource())) {
			// MA with the requested Resources
		} else {
			resourcesForMA = new ArrayList<IInfrastructureResource>();
			for (IInfrastructureResource resource : requestEvent.getSource().getMaximumRequiredResources()) {
				resourcesForMA.add(resource);
				if (resource.equals(result.getLastFeasibleResource()))
					break;
			}
		}
		return resourcesForMA;
	}

	private boolean hasPotentialConflict(RequestResourceEvent requestEvent,
			Set<AbstractTrainSimulator> allInvolvedTrains) {
		// With one or no involved trains there is no other train to conflict with.
		if (allInvolvedTrains.size() <= 1) {
			return false;
		}
		for (AbstractTrainSimulator otherTrain : allInvolvedTrains) {
			if (hasPotentialConflict(requestEvent, otherTrain)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A request touches a junction when any edge of its resources links to an element with more
	 * than two ports.
	 */
	private boolean hasJunction(RequestResourceEvent requestEvent) {
		for (IInfrastructureResource resource : requestEvent.getRequestedResources()) {
			for (LinkEdge edge : resource.getPath().getEdges()) {
				if (edge.getLink().getInfrastructureElement().getPorts().size() > 2) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean hasPotentialConflict(RequestResourceEvent requestEvent, AbstractTrainSimulator otherTrain) {
		AbstractTrainSimulator train = requestEvent.getSource();
		List<IInfrastructureResource> requestedResources = requestEvent.getRequestedResources();

		// the predictor holds no blocking time stairway of a moving block train
		if (train.getTrainDefinition().isSupport(ATPSystem.ETCS3) || otherTrain.getTrainDefinition().isSupport(ATPSystem.ETCS3)) {
			return false;
		}
		if (train.equals(otherTrain)) {
			return false;
		}
		// Overlap with resources the train already holds is not treated as a new conflict.
		if (alreadyOccupied(train, otherTrain)) {
			return false;
		}
		// Both resource lists are cast to PartialRouteResource. A requested resource without a
		// predicted occupancy is skipped, while the other train's list is only scanned up to its
		// first resource with no prediction.
		for (IInfrastructureResource input : requestedResources) {
			ResourceOccupancy occupancy = trainRunPredictor.getPredictedOccupancyResource(train,
					((PartialRouteResource) input).getPartialRoute());
			if (occupancy == null) {
				continue;
			}
			for (IInfrastructureResource otherInput : otherTrain.getMaximumRequiredResources()) {
				ResourceOccupancy otherOccupancy = trainRunPredictor.getPredictedOccupancyResource(otherTrain,
						((PartialRouteResource) otherInput).getPartialRoute());
				if (otherOccupancy == null) {
					break;
				}
				OverlapType overlapType = input.getOverlapType(otherInput);
				// Only merging, crossing or opposing overlaps count as a potential conflict.
				if (isConcernedOverlap(overlapType)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True when every train in potential conflict is already held, including when no train
	 * conflicts.
	 */
	private boolean giveUpByAllOtherTrains(RequestResourceEvent requestEvent,
			Set<AbstractTrainSimulator> allInvolvedTrains) {
		for (AbstractTrainSimulator otherTrain : allInvolvedTrains) {
			if (hasPotentialConflict(requestEvent, otherTrain)) {
				if (!pendedTrainSet.contains(otherTrain))
					return false;
			}
		}
		return true;
	}

	private boolean alreadyOccupied(AbstractTrainSimulator train, AbstractTrainSimulator otherTrain) {
		for (IInfrastructureResource resource : train.getOccupiedResources()) {
			for (IInfrastructureResource otherResource : otherTrain.getMaximumRequiredResources()) {
				if (!resource.getOverlapType(otherResource).equals(OverlapType.NONE)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isConcernedOverlap(OverlapType type) {
		if (type.equals(OverlapType.MERGING) || type.equals(OverlapType.CROSSING)
				|| type.equals(OverlapType.OPPOSING)) {
			return true;
		}
		return false;
	}

	public DispachingCommunicator getDispCommunication() {
		return dispComm;
	}

	/**
	 * Forwards the train's predicted blocking times; the communicator returns early for a train
	 * missing from the map.
	 */
	public void sendOccupancyMessages(Time time, AbstractTrainSimulator train) {
		if (isComm)
			dispComm.sendOccupancyMessages(time, train, trainRunPredictor.getPredictiedBlockingTimeMap().get(train));
	}
}
