/*
 * Simulates one train running one trip section as a listener in an event-driven simulation.
 * Incoming events go from onEvent to per-type handlers, which raise resource requests and releases
 * to the infrastructure and further events to the train through the event manager. Subclasses
 * supply the movement inside a granted movement authority, resource bookkeeping and termination.
 * The handlers share state: the locator holding the train position, the current MA, the arrived
 * and departed indices into the trip elements, and one arrival and one departure deviation slot
 * per trip element. The expected order is start, then a request, then a grant that activates the
 * train, then arrivals and departures, ending in a terminate after the last element.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.dispatching.conflict.ConflictType;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.interlocking.dto.InterlockingSetting;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.TripPathManager;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.AbstractEventToTrain;
import cymenia.simulation.events.totrain.ArriveOperationalPointEvent;
import cymenia.simulation.events.totrain.ArriveRequestPointEvent;
import cymenia.simulation.events.totrain.DepartureOperationalPointEvent;
import cymenia.simulation.events.totrain.LeaveResourceEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainStartEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.events.totrain.UpdateLocationEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Coordinate;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * <p>
 * <i>The abstract train simulator class, including the public interface to
 * external classes as well as common event handling logic.</i>
 * </p>
 */
public abstract class AbstractTrainSimulator extends EventListener {
	/**
	 * Static, so one counter numbers the printed trace lines of all simulators; it starts at 1 and
	 * increases only when a line is printed in onEvent.
	 */
	private static int eventCount = 1;
	/**
	 * Number of the train whose events are printed; "-1" means no trace train. Static, so it
	 * applies to every simulator.
	 */
	protected static String traceNumber = "-1";
	/**
	 * Together with traceNumber being "-1", decides whether terminate events of all trains are
	 * printed.
	 */
	private boolean TRACE = false;

	/**
	 * MA starts null, so onUpdateLocationEvent and onDepartureOperationalPointEvent rely on an
	 * authority having been granted first.
	 */
	protected AbstractTrainSimulator(
		IEventManager eventManager_,
		TripSection tripSection_,
		SimpleTrain train_) {
		super(eventManager_);
		tripSection = tripSection_;
		train = train_;
		locator = new TrainLocator(tripSection, train);
		MA = null;
		// Trimmed on the first successful grant so that it starts at the train's initial head
		// position.
		fullPath = TripPathManager.buildFullPath(tripSection);
		// Both arrays have one slot per trip element, indexed like arrivedOPIndex and
		// departuredOPIndex; a slot stays null until that element is reached.
		arriveDeviations = new Duration[tripSection.getTripElements().size()];
		departureDeviations = new Duration[tripSection
			.getTripElements()
			.size()];
		conflictStatus = ConflictType.NONE;
	}

	/**
	 * Checks each event type with separate ifs rather than else-if, and then records every event
	 * in eventList, whether or not a handler matched.
	 */
	@Override
	public void onEvent(ScheduledEvent event) {
		if (event instanceof MovementAuthorityGrantedEvent) {
			onMovementAuthorityGrantedEvent(
				(MovementAuthorityGrantedEvent) event);
		}
		if (event instanceof UpdateLocationEvent) {
			onUpdateLocationEvent((UpdateLocationEvent) event);
		}
		if (event instanceof TrainStartEvent) {
			onTrainStartEvent((TrainStartEvent) event);
		}
		if (event instanceof TrainTerminateEvent) {
			onTrainTerminateEvent((TrainTerminateEvent) event);

			// showing terminate events of all trains when no trace train is set
			if (traceNumber.equals("-1") && TRACE) {
				System.out
					.println(eventCount + " " + event.toString());
				eventCount++;
			}

		}
		if (event instanceof ArriveOperationalPointEvent) {
			onArriveOperationalPointEvent(
				(ArriveOperationalPointEvent) event);
		}
		if (event instanceof DepartureOperationalPointEvent) {
			onDepartureOperationalPointEvent(
				(DepartureOperationalPointEvent) event);
		}
		if (event instanceof LeaveResourceEvent) {
			onLeaveResourceEvent((LeaveResourceEvent) event);
		}
		if (event instanceof ArriveRequestPointEvent) {
			onArriveRequestPointEvent((ArriveRequestPointEvent) event);
		}

		// showing events of trace train
		if (event instanceof AbstractEventToTrain) {
			if (((AbstractEventToTrain) event)
				.getListener()
				.getTrain()
				.getNumber()
				.equals(traceNumber)) {
				System.out
					.println(eventCount + " " + event.toString());
				eventCount++;
			}
		}
		eventList.add(event);
	}

	/**
	 * Calls clearAllEvents before anything else. On the first grant, while the train is INACTIVE,
	 * the train is activated; later grants go straight to simulateInCurrentMA.
	 */
	protected final void onMovementAuthorityGrantedEvent(
		MovementAuthorityGrantedEvent event) {
		clearAllEvents();
		if (getTrain().getStatus() == SimpleTrain.INACTIVE) {
			// If the locator cannot place the train at the grant time, a terminate event at the
			// trip start time is raised and no simulation is run.
			if (!locator.initialize(event.getScheduleTime())) {
				eventManager.raiseSelfEventToTrain(
					TrainTerminateEvent
						.create(getTripSection().getStartTime(), this));
				return;
			}
			fullPath = fullPath.getPartialPath(
				locator.getInitialStatus().getHeadPosition());
			getTrain().setStatus(SimpleTrain.ACTIVE);
			activeTime = event.getScheduleTime();
			arrivedOPIndex = -1;
			// Records the first element's arrival deviation as the difference between the grant
			// time and its scheduled arrival; the first arrival event later overwrites this slot.
			arriveDeviations[0] = event.getScheduleTime().getDifference(
				getTripSection().getTripElements().get(0).getArriveTime());
		}
		simulateInCurrentMA(event);
	}

	protected abstract void simulateInCurrentMA(
		MovementAuthorityGrantedEvent event);

	/**
	 * Dereferences MA, so this must not run before an authority has been granted.
	 */
	protected void onUpdateLocationEvent(UpdateLocationEvent event) {
		locator.updateLocation(event.getTrainDynamics(), MA.getMAPath());
	}

	/**
	 * The entry delay is looked up under index arrivedOPIndex + 1, which is 0 before any arrival.
	 * For example, a start at 10:00 with a 3 min entry delay raises the request for 10:03.
	 * lastPendingRequestTime is still set to 10:00, so the delay counts in
	 * getCurrentPendingDuration.
	 */
	protected final void onTrainStartEvent(TrainStartEvent event) {
		Time startTime = Time.getInstance(event.getScheduleTime());
		Map<Integer, Disturbance> disturbancesForEntryDelay = null;
		if (disturbanceMap != null) {
			disturbancesForEntryDelay = disturbanceMap.get(
				DisturbanceType.ENTRY_DELAY);
			if (disturbancesForEntryDelay != null) {
				Disturbance disturbance =
					disturbancesForEntryDelay.get(arrivedOPIndex + 1);
				if (disturbance != null) {
					startTime = startTime.add(disturbance.getDuration());
				}
			}
		}
		eventManager.raiseEventToInfrastructure(
			createEventToRequestNextResourceFromOP(startTime));
		lastPendingRequestTime = Time.getInstance(event.getScheduleTime());
	}

	protected abstract RequestResourceEvent createEventToRequestNextResourceFromOP(
		Time starTime);

	protected abstract void onTrainTerminateEvent(TrainTerminateEvent event);

	/**
	 * Assumes one arrival event per trip element, in trip order, because each call advances
	 * arrivedOPIndex by one and indexes the arrays with it.
	 */
	protected final void onArriveOperationalPointEvent(
		ArriveOperationalPointEvent event) {
		Time scheduleTime = event.getScheduleTime();
		arrivedOPIndex++;
		arriveDeviations[arrivedOPIndex] = event.getScheduleTime()
			.getDifference(
				getTripSection()
					.getTripElements()
					.get(arrivedOPIndex)
					.getArriveTime());

		// if the train stops at this operational point, the departure is
		// delayed by the dwell time and the train stands still meanwhile
		if (!getTripSection()
			.getTripElements()
			.get(arrivedOPIndex)
			.getDwellTimespan()
			.isZero()) {
			// At a stop, departure is moved later by the dwell time including any dwell
			// disturbance. A zero-velocity location update at the current head position is
			// scheduled for that departure time.
			scheduleTime = scheduleTime.add(
				DisturbanceGenerator.getDwellTimeWithDisturbances(
					arrivedOPIndex, getTripSection(), disturbanceMap));

			eventManager.raiseEventToTrain(UpdateLocationEvent.create(
				new TrainDynamics(
					scheduleTime, getRunningDynamics().getHeadPosition(),
					Velocity.fromKilometerPerHour(0)),
				this));
		}
		if (getTrain().getNumber().equals(traceNumber)) {
			System.out.println(arrivedOPIndex + ": " + arriveDeviations[arrivedOPIndex]);
		}
		// A departure is always raised; without a dwell it happens at the arrival time.
		eventManager.raiseEventToTrain(
			DepartureOperationalPointEvent.create(
				scheduleTime, event.getOperationalPoint(), this));
	}

	/**
	 * Setting departuredOPIndex equal to arrivedOPIndex makes getDelay report the departure
	 * deviation from now on.
	 */
	protected final void onDepartureOperationalPointEvent(
		DepartureOperationalPointEvent event) {
		departuredOPIndex = arrivedOPIndex;
		departureDeviations[departuredOPIndex] = event.getScheduleTime()
			.getDifference(
				getTripSection()
					.getTripElements()
					.get(departuredOPIndex)
					.getDepartureTime());

		if (arrivedOPIndex < getTripSection().getTripElements().size() - 1) {
			// New resources are requested here only when the element just left had a dwell.
			if (!getTripSection()
				.getTripElements()
				.get(departuredOPIndex)
				.getDwellTimespan()
				.isZero()) {
				// If the rest of the current MA ahead of the head already contains a later
				// dwelling stop, no request is raised.
				if (isIncludeDwelledStop(
					MA.getPartialPath(locator.getDynamics().getHeadPosition()),
					departuredOPIndex + 1)) {
					return;
				}

				RequestResourceEvent requestEvent =
					createEventToRequestNextResourceFromOP(
						event.getScheduleTime());
				eventManager.raiseEventToInfrastructure(requestEvent);
				lastPendingRequestTime = event.getScheduleTime();
			}
		} else {
			// At the last trip element the train terminates. The terminate event is held back
			// until the next circulation train's start if that is later; for example, a departure
			// at 11:40 with the next trip starting at 11:55 terminates at 11:55.
			Time scheduledTime = event.getScheduleTime();
			if (nextTrainInCirculation != null && scheduledTime
				.compareTo(nextTrainInCirculation.getTripSection().getStartTime()) < 0) {
				scheduledTime = nextTrainInCirculation.getTripSection().getStartTime();
			}

			eventManager.raiseSelfEventToTrain(
				TrainTerminateEvent.create(scheduledTime, this));
		}
	}

	/**
	 * Turns the train leaving a resource into a release request to the infrastructure at the same
	 * time.
	 */
	protected final void onLeaveResourceEvent(LeaveResourceEvent event) {
		eventManager.raiseEventToInfrastructure(ReleaseResourceEvent.create(
			event.getScheduleTime(), event.getReleasingResource(), this));
	}

	protected final void onArriveRequestPointEvent(
		ArriveRequestPointEvent event) {
		// When the event carries no next resources, nothing is requested and
		// lastPendingRequestTime keeps its old value.
		if (event.getNextResources() != null) {
			RequestResourceEvent requestEvent =
				RequestResourceEvent.createRequest(
					event.getScheduleTime(),
					event.getNextResources(), this);
			eventManager.raiseEventToInfrastructure(requestEvent);
			if (getTrain().getNumber().equals(traceNumber)) {
				System.out.println(requestEvent);
			}
			lastPendingRequestTime = event.getScheduleTime();
		}
	}

	/**
	 * Scans trip elements from startIndex to the end. It returns true at the first element that
	 * has a nonzero dwell and whose operational point lies on the path.
	 */
	protected boolean isIncludeDwelledStop(LinkPath path, int startIndex) {
		for (int i = startIndex; i < getTripSection().getTripElements()
			.size(); i++) {
			InfrastructureObject nextOP =
				getTripSection().getTripElements().get(i)
					.getOperationalPoint();
			if (!getTripSection().getTripElements().get(i)
				.getDwellTimespan().isZero() &&
				path.include(nextOP)) {
				return true;
			}
		}
		return false;
	}

	// ----------------------------------------------
	//
	// Query methods
	//
	// ----------------------------------------------
	/**
	 * <p>
	 * <i>
	 * Get current running dynamics of the train
	 * </i>
	 * </p>
	 * 
	 * @return running dynamics
	 */
	public TrainDynamics getRunningDynamics() {
		return locator.getDynamics();
	}

	public abstract LinkedHashSet<IInfrastructureResource> getOccupiedResources();

	public abstract LinkedHashSet<IInfrastructureResource> getMaximumRequiredResources();

	public abstract LinkedHashSet<List<IInfrastructureResource>> getMaximumRequiredResourcesInPartialReleasing();

	public abstract ResourceOccupancy getOccupancy(
		IInfrastructureResource resource);

	public final SimpleTrain getTrain() {
		return train;
	}

	public final TrainDefinition getTrainDefinition() {
		return train.getDefinition();
	}

	public final TripSection getTripSection() {
		return tripSection;
	}

	public final LinkPath getTrainLocation() {
		return locator.geteTrainLocation();
	}

	public final MovementAuthority getMovementAuthority() {
		return MA;
	}

	public final Time getActiveTime() {
		return activeTime;
	}

	public final Time getTerminateTime() {
		return terminateTime;
	}

	@Override
	public final boolean isListening() {
		// Stops receiving events once the train is TERMINATED.
		return getTrain().getStatus() != SimpleTrain.TERMINATED;
	}

	public final List<Coordinate> getLastCoordinates(Time time) {
		// Returns null at or after the terminate time, otherwise delegates to the locator.
		if (terminateTime != null && terminateTime.compareTo(time) <= 0) {
			return null;
		}
		return locator.getLastCoordinates(time);
	}

	public final List<DiscretePoint> getWholeCoursePoints() {
		return locator.getWholeCoursePoints();
	}

	public final void setDisturbances(
		Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap_) {
		disturbanceMap = disturbanceMap_;
		locator.setDisturbances(disturbanceMap_);
	}

	/**
	 * Returns the internal array itself; entries for elements not yet reached are null.
	 */
	public final Duration[] getArriveDeviations() {
		return arriveDeviations;
	}

	public final Duration[] getDepartureDeviations() {
		return departureDeviations;
	}

	public List<ResourceOccupancy> getBlockingTimeStairWay() {
		return blockingTimeStairWay;
	}

	public final List<ScheduledEvent> getEvents() {
		return eventList;
	}

	public void setConflictStatus(ConflictType status) {
		conflictStatus = status;
	}

	public ConflictType getConflictStatus() {
		return conflictStatus;
	}

	// ----------------------------------------------
	//
	// Actions
	//
	// ----------------------------------------------
	/**
	 * 
	 * <i>Release one resource that is not required from the current train.</i>
	 * 
	 * @param event the release event
	 */
	public abstract void releaseResource(ReleaseResourceEvent event);

	/**
	 * 
	 * <i>Grant a new sub Movement Authority, that is a sub path of the full
	 * path of current train.</i>
	 * 
	 * @param path for granting
	 * @param resources for granting
	 * @param grantingTime when the grants are made
	 * @param effectiveTime the time when the grants can be applied
	 */
	public abstract void grantRequestedMA(
		LinkPath path, List<IInfrastructureResource> resources,
		Time grantingTime, Time effectiveTime);

	// ----------------------------------------------
	//
	// information injection methods
	//
	// ----------------------------------------------

	public abstract LinkedHashSet<InfrastructureElement> getInvolvedJunctions();

	public final LinkPath getFullPath() {
		return fullPath;
	}

	/**
	 * Is -1 before the first arrival after activation.
	 */
	public final int getArrivedOPIndex() {
		return arrivedOPIndex;
	}

	/**
	 * <i>Get current delay measured at the last arrived or departed operating
	 * point, or null before the first one</i>
	 * 
	 * @return the delay
	 */
	public final Duration getDelay() {
		// For example, if the train arrived at element 2 but departuredOPIndex is still 1, the
		// result is arriveDeviations[2]. Once it departs element 2, the result is
		// departureDeviations[2].
		if (arrivedOPIndex < 0) {
			return null;
		} else if (departuredOPIndex == arrivedOPIndex) {
			return departureDeviations[departuredOPIndex];
		} else {
			return arriveDeviations[arrivedOPIndex];
		}
	}

	/**
	 * Time passed since the last request was raised; zero if no request has been raised yet.
	 */
	public final Duration getCurrentPendingDuration(Time time) {
		if (lastPendingRequestTime != null) {
			return time.getDifference(lastPendingRequestTime);
		}
		return Duration.fromTotalMilliSecond(0);
	}

	// ----------------------------------------------
	//
	// equality and identity methods
	//
	// ----------------------------------------------
	@Override
	public int hashCode() {
		// Uses only train, matching equals, so simulators of the same class with equal trains hash
		// alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + (train == null ? 0 : train.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so simulators of different subclasses are never
		// equal even when their trains are equal.
		if (getClass() != obj.getClass())
			return false;
		AbstractTrainSimulator other = (AbstractTrainSimulator) obj;
		if (train == null) {
			if (other.train != null)
				return false;
		} else if (!train.equals(other.train))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return getTrain().toString();
	}

	// ----------------------------------------------
	//
	// Helper methods
	//
	// ----------------------------------------------
	protected Velocity getTargetVelocityAtStop(int i) {
		// Element 0 and any element with a dwell target zero speed. Otherwise the target is the
		// path length divided by the scheduled time from the previous departure to this arrival.
		// That value is capped at the lower of the last edge's end limit and the train's maximum.
		// For example, 3000 m in 120 s gives 25 m/s, and an end limit of 20 m/s lowers it to 20
		// m/s.
		if (i == 0) {
			return Velocity.fromKilometerPerHour(0);
		}
		// Fetched before the dwell check, although it is only used on the non-stopping branch.
		LinkPath path = tripSection.getNextPathStartFrom(i - 1);

		// if there is a stop, then train velocity is 0
		if (!tripSection.getTripElements().get(i).getDwellTimespan().isZero()) {
			return Velocity.fromKilometerPerHour(0);
		}

		// otherwise velocity is calculated by scheduled running time
		Duration scheduledRunningTime = getTripSection().getTripElements()
			.get(i).getArriveTime().getDifference(
				getTripSection().getTripElements().get(i - 1)
					.getDepartureTime());
		Velocity targetVelocity = Velocity.fromMeterPerSecond(path.getLength()
			.getMeter() / scheduledRunningTime.getTotalSeconds());

		// if calculated velocity is higher than allowed velocity in the path,
		// the later will be taking
		Velocity maxVelocity = Velocity
			.fromMeterPerSecond(
				Math.min(path.getEdges().get(path.getEdges().size() - 1)
					.getMaxVelocityAtEnd().getMeterPerSecond(),
					getTrain().getDefinition().getMaxVelocity()
						.getMeterPerSecond()));
		if (maxVelocity.getMeterPerSecond() < targetVelocity
			.getMeterPerSecond()) {
			targetVelocity = maxVelocity;
		}
		return targetVelocity;
	}

	/**
	 * Maps distance along the MA to the operational points of the trip elements after the last
	 * arrived one, sorted by distance. The map is empty without an MA.
	 */
	protected TreeMap<Length, Set<InfrastructureObject>> findOperationalPoints(
		Length headDistance) {
		TreeMap<Length, Set<InfrastructureObject>> objectsMap =
			new TreeMap<>();
		if (MA == null) {
			return objectsMap;
		}
		for (int i = arrivedOPIndex + 1; i < getTripSection()
			.getTripElements()
			.size(); i++) {
			InfrastructureObject object = getTripSection()
				.getTripElements()
				.get(i)
				.getOperationalPoint();
			if (object != null) {
				RelativePosition opPosition =
					MA.getMAPath().findFirstPosition(
						object, getRunningDynamics().getHeadPosition());

				// Scanning stops at the first operational point not found on the MA path ahead of
				// the head, so later points are never added even if they lie on the path.
				if (opPosition == null) {
					return objectsMap;
				}
				Length distance =
					MA.findFirstDistance(opPosition, null);
				setNextObject(objectsMap, distance, object);
			}
		}
		return objectsMap;
	}

	/**
	 * Groups operational points found at the same distance into one set, and skips points whose
	 * distance is null.
	 */
	private void setNextObject(
		TreeMap<Length, Set<InfrastructureObject>> objectMap,
		Length distance, InfrastructureObject object) {
		if (distance == null) {
			return;
		}
		Set<InfrastructureObject> objects = objectMap.get(distance);
		if (objects == null) {
			objects = new HashSet<>();
			objectMap.put(distance, objects);
		}
		objects.add(object);
	}

	/**
	 * Used only when terminating, to hold the terminate event back until this train's trip start
	 * time.
	 */
	public void setNextTrainInCirculation(
		AbstractTrainSimulator trainSimulator) {
		nextTrainInCirculation = trainSimulator;
	}

	public abstract Length getDistanceForGrantingResources(
		List<IInfrastructureResource> resources);

	private LinkPath fullPath = null;
	private TripSection tripSection;
	private SimpleTrain train;
	protected TrainLocator locator;
	/**
	 * Null until an authority is assigned; several handlers and findOperationalPoints read it.
	 */
	protected MovementAuthority MA;
	protected Length totalGrantedMALength = Length.fromMeter(0);

	/**
	 * <code>conflictStatus</code> shows whether this train has an conflict with
	 * other granted trains
	 */
	private ConflictType conflictStatus;
	/**
	 * Index of the last trip element arrived at; reset to -1 on activation.
	 */
	protected int arrivedOPIndex = -1;
	protected int departuredOPIndex = -1;
	protected Duration[] arriveDeviations;
	protected Duration[] departureDeviations;
	/**
	 * Exposed directly through getBlockingTimeStairWay; this class itself never adds to it.
	 */
	protected List<ResourceOccupancy> blockingTimeStairWay =
		new ArrayList<ResourceOccupancy>();
	/**
	 * Disturbances keyed by type and then by trip element index; may be null, which start handling
	 * treats as having no disturbances.
	 */
	protected Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap;
	private List<ScheduledEvent> eventList = new ArrayList<>();
	protected Time activeTime;
	protected Time terminateTime;
	/**
	 * Set each time a resource request is raised; read by getCurrentPendingDuration.
	 */
	protected Time lastPendingRequestTime = null;
	protected AbstractTrainSimulator nextTrainInCirculation = null;
	protected InterlockingSetting ILSetting;
}
