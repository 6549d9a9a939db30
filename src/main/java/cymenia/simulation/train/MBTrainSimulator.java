/*
 * Simulates one train under moving-block operation, where the train holds a single movement
 * authority (MA) that grows at its front when new path is granted and shrinks at its rear when
 * released pieces are discarded. Each MA grant leads to simulateInCurrentMA, which rebuilds the
 * running course from the head and raises location and operational-point arrival events within the
 * MA. It then schedules the next request point and a chain of release events. Requests cover the
 * path from the MA end to the next stop with a nonzero dwell time, or to the last stop. Release
 * and grant handling record occupancy times, whose start is the time the head reaches a piece
 * minus a worst-case approach duration.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.interlocking.dto.InterlockingSetting;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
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
import cymenia.simulation.infrastructure.MovingBlockResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.simulation.runingdynamics.sections.CharacteristicSectionCalculator;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class MBTrainSimulator extends AbstractTrainSimulator {
	/**
	 * Returned as is by getInvolvedJunctions; the LinkedHashSet keeps insertion order.
	 */
	private LinkedHashSet<InfrastructureElement> involvedJunctionSet = new LinkedHashSet<InfrastructureElement>();
	/**
	 * A negative value makes getMaximumRequiredResources start from the trip start, one train
	 * length behind the start head position.
	 */
	private int indexOfLastGrantedStation = -1;

	/**
	 * Step by which scheduleReleaseEvents grows each released piece, so released pieces are
	 * multiples of 5 m.
	 */
	private Length update_interval = Length.fromMeter(5.0);
	/**
	 * Added to the train length to give both the clearance the head must gain beyond a released
	 * piece and start_resource_length.
	 */
	private Length safe_distance = Length.fromMeter(100.0);
	
	public static MBTrainSimulator getInstance(IEventManager eventManager,TripSection tripSection, SimpleTrain train,
			InterlockingSetting ILSetting) {
		return new MBTrainSimulator(eventManager,tripSection, train,ILSetting);
	}

	/**
	 * ILSetting supplies the before-duration that moves requests earlier and the after-duration
	 * that delays releases.
	 */
	protected MBTrainSimulator(IEventManager eventManager,TripSection tripSection,
							   SimpleTrain train,InterlockingSetting ILSetting) {
		super(eventManager,tripSection, train);
		this.ILSetting = ILSetting;
	}

	/**
	 * Raises nothing once the last operational point has been reached, or when the MA ahead of the
	 * head already covers the next stop as judged by isIncludeDwelledStop. Otherwise it requests
	 * the whole path from findNextResourcePath as one moving-block resource.
	 */
	private void scheduleRequestEvents(Course course) {
		if (arrivedOPIndex >= getTripSection().getTripElements().size() - 1)
			return;
		if (this.isIncludeDwelledStop(MA.getPartialPath(locator.getDynamics().getHeadPosition()), arrivedOPIndex + 1))
			return;
		
		LinkPath path = findNextResourcePath();
		
		List<IInfrastructureResource> resources = new ArrayList<IInfrastructureResource>();
		resources.add(MovingBlockResource.create(path));
		
		TrainDynamics dynamics = null;

		// the request point lies the interlocking "before" duration ahead of the braking point
		Course brakingCourse = Utilities.getCalculator(getTrainDefinition(), getTripSection(),
				Utilities.OPT_CALCULATOR).buildCourse(locator.getDynamics(),
				MA.getMAPath(), getArrivedOPIndex() + 1, getDelay());

		// Only the time of this status is used; the before-duration is subtracted from it below.
		dynamics = brakingCourse.getLastStatusWithHighestVelocity();
		Duration before = ILSetting.getBeforeDuration(); 

		// Example: if that status is at t=100 s and the before-duration is 20 s, the request point
		// is where the current course is at t=80 s.
		dynamics = course.getDynamics(dynamics.getTime().subtract(before));
		// The location update carries the same dynamics as the request, so the recorded position
		// matches the request point.
		eventManager.raiseEventToTrain(UpdateLocationEvent.create(dynamics, this));
		ArriveRequestPointEvent event = ArriveRequestPointEvent.create(dynamics.getTime(),
				dynamics.getHeadPosition(), resources, this);
		eventManager.raiseEventToTrain(event);
	}
	
	/**
	 * Leading pieces of start_resource_length collected by findNextResourcePath;
	 * getEarliestResourceGrantTime moves a resource start that falls inside one of them back to
	 * that piece's start.
	 */
	private ArrayList<LinkPath> startPathList = new ArrayList<LinkPath>();
	
	/**
	 * Example: with a 200 m train, start_resource_length is 300 m, so a 1500 m path to the next
	 * stop records its first 300 m as a start piece, beginning at the trip start head position
	 * before any MA exists.
	 */
	private LinkPath findNextResourcePath() {
		LinkPath opPath = findPathToStoppedOP();
		if (opPath.getLength().compareTo(start_resource_length) > 0) {
			LinkPath startPath = opPath.getForwardPartialPath(
					MA == null ? getTripSection().getStartHeadPosition() : opPath.getStartPosition(), start_resource_length);
			startPathList.add(startPath);
		}
		
		// keep only the part of the path beyond the end of the current movement authority
		List<LinkEdge> edges = new ArrayList<LinkEdge>();
		if (MA != null) {
			// The end of this last edge is where the current MA stops.
			LinkEdge lastEdgeInMA = MA.getMAPath().getEdges().get(MA.getMAPath().getEdges().size() - 1);
			for (LinkEdge edge : opPath.getEdges()) {
				// Once the first overlapping edge has been cut, every later edge is copied whole.
				if (edges.size() > 0) {
					edges.add(edge);
					continue;
				}
				if (edge.getLink().equals(lastEdgeInMA.getLink())) {
					// Example: MA ends at 400 m on link L and the path edge on L spans 250 to 900
					// m, so the new first edge runs 400 to 900 m; an edge on L that starts at or
					// beyond the MA end is skipped.
					if (lastEdgeInMA.getEndLength().getMeter() > edge.getStartLength().getMeter()) {
						edges.add(LinkEdge.create(edge.getLink(), lastEdgeInMA.getEndLength(), edge.getEndLength()));
					}
				}
			}
		}
		// Without an MA, or when no edge shares the MA's last link, the whole path to the stop is
		// requested.
		if (edges.size() > 0)
			return LinkPath.create(edges);
		else
			return opPath;
	}
	
	
	/**
	 * Joins trip element paths up to the first following stop with a nonzero dwell time, or up to
	 * the last stop. Before the first arrival the path starts one train length behind the start
	 * head position so it covers the whole train; afterwards it starts at the head.
	 */
	private LinkPath findPathToStoppedOP() {
		LinkPath path = LinkPath.create();
		if (arrivedOPIndex < 0) {
			TripElement element = getTripSection().getTripElements().get(0);
			InfrastructureObject op = element.getOperationalPoint();
			RelativePosition pos = element.getPath().findFirstPosition(op);
			RelativePosition start = element.getPath().getBackwardPartialPath(
					getTripSection().getStartHeadPosition(), getTrainDefinition().getLength()).getStartPosition();
			path.append(element.getPath().getPartialPath(start, pos));
			// Each step appends the rest of element i after its stop and the start of element i+1
			// up to its stop.
			for (int i = 0; i < getTripSection().getTripElements().size()-1; i ++) {
				TripElement currentElement = getTripSection().getTripElements().get(i);
				InfrastructureObject currentOP = currentElement.getOperationalPoint();
				RelativePosition currentOPPosition = currentElement.getPath().findFirstPosition(currentOP);
				TripElement nextElement = getTripSection().getTripElements().get(i+1);
				InfrastructureObject nextOP = nextElement.getOperationalPoint();
				RelativePosition nextOPPosition = nextElement.getPath().findFirstPosition(nextOP);
				path.append(currentElement.getPath().getPartialPath(currentOPPosition));
				path.append(nextElement.getPath().getPartialPath(nextElement.getPath().getStartPosition(), nextOPPosition));
				if (!nextElement.getDwellTimespan().isZero())
					break;
			}
		} else {
			// Only the element that contains the head contributes from the head onward; later
			// elements contribute from their own stop, and element arrivedOPIndex adds nothing
			// when the head is no longer on it.
			for (int i = arrivedOPIndex; i < getTripSection().getTripElements().size()-1; i ++) {
				TripElement currentElement = getTripSection().getTripElements().get(i);
				RelativePosition currentPosition = locator.getDynamics().getHeadPosition();
				TripElement nextElement = getTripSection().getTripElements().get(i+1);
				InfrastructureObject nextOP = nextElement.getOperationalPoint();
				RelativePosition nextOPPosition = nextElement.getPath().findFirstPosition(nextOP);
				if (currentElement.getPath().include(currentPosition))
					path.append(currentElement.getPath().getPartialPath(currentPosition));
				else if (i > arrivedOPIndex)
					path.append(currentElement.getPath().getPartialPath(currentElement.getPath()
							.findFirstPosition(currentElement.getOperationalPoint())));
				path.append(nextElement.getPath().getPartialPath(nextElement.getPath().getStartPosition(), nextOPPosition));
				if (!nextElement.getDwellTimespan().isZero())
					break;
			}
		}
		if (MA != null) {
			// When the MA end lies on the path, the path is cut to begin there, so only the part
			// beyond the MA is returned.
			if (path.include(MA.getEndPosition())) {
				path = path.getPartialPath(MA.getEndPosition());
			}
		}
		return path;
	}
	
    @Override
    protected RequestResourceEvent createEventToRequestNextResourceFromOP(
            Time startTime) {
        // Uses the same path selection as request points, wrapped as a moving-block request.
        LinkPath nextPath = findNextResourcePath();
        RequestResourceEvent requestEvent = RequestResourceEvent.createMovingBlockRequest(
                startTime, nextPath, this);

        return requestEvent;
    }
        
	@Override
	protected void onTrainTerminateEvent(TrainTerminateEvent event) {
		// The only occupied resource is the whole MA path; its release is delayed by the
		// after-duration only when no next train continues the circulation.
		for (IInfrastructureResource resource : getOccupiedResources()) {
			eventManager.raiseEventToInfrastructure( 
					ReleaseResourceEvent.create(nextTrainInCirculation != null ? event.getScheduleTime() : 
						event.getScheduleTime().add(ILSetting.getAfterDuration()), resource, this));
		}
		getTrain().setStatus(SimpleTrain.TERMINATED);
		terminateTime = event.getScheduleTime();
		
		clearAllEvents();
		
        eventManager.raiseEventToInfrastructure( event );
		
		if (nextTrainInCirculation != null) {
			Time startTime = nextTrainInCirculation.getTripSection().getStartTime();
			// The next train in circulation never starts before this train terminates.
			if (startTime.compareTo(event.getScheduleTime()) < 0)
				startTime = event.getScheduleTime();
			eventManager.raiseEventToTrain( TrainStartEvent.create(startTime, nextTrainInCirculation) );
		}
	}

	@Override
	public LinkedHashSet<IInfrastructureResource> getOccupiedResources() {
		LinkedHashSet<IInfrastructureResource> resources = new LinkedHashSet<IInfrastructureResource>();
		// Before the first grant there is no MA, so the set is empty.
		if (getMovementAuthority() != null) {
			resources.add(MovingBlockResource.create(getMovementAuthority().getMAPath()));
		}
		return resources;
	}

	@Override
	public LinkedHashSet<IInfrastructureResource> getMaximumRequiredResources() {
		LinkedHashSet<IInfrastructureResource> resources = new LinkedHashSet<IInfrastructureResource>();
		int startingStationIndex = -1;
		// Before any station is granted, the first resource runs from one train length behind the
		// start head position to the end of the first element's path.
		if (indexOfLastGrantedStation < 0) {
			RelativePosition start = getTripSection().getTripElements().get(0).getPath().getBackwardPartialPath(
					getTripSection().getStartHeadPosition(), getTrainDefinition().getLength()).getStartPosition();
			
			resources.add(MovingBlockResource.create(getTripSection().getTripElements().get(0).getPath().getPartialPath(start)));
			startingStationIndex = 1;
		} else {
			RelativePosition start = MA.getMAPath().getEndPosition();
			resources.add(MovingBlockResource.create(getTripSection().getTripElements().get(startingStationIndex).getPath().getPartialPath(start)));
			startingStationIndex = indexOfLastGrantedStation + 1;
		}
		// Each remaining trip element adds its full path as a separate resource, in trip order.
		for (int i = startingStationIndex; i < getTripSection().getTripElements().size(); i ++) {
			resources.add(MovingBlockResource.create(getTripSection().getTripElements().get(i).getPath()));
		}
		return resources;
	}

	@Override
	public LinkedHashSet<List<IInfrastructureResource>> getMaximumRequiredResourcesInPartialReleasing() {
		LinkedHashSet<List<IInfrastructureResource>> partialResources = new LinkedHashSet<List<IInfrastructureResource>>();
		for (IInfrastructureResource resource : this.getMaximumRequiredResources()) {
			// Each resource becomes its own one-element list, so each can be released separately.
			ArrayList<IInfrastructureResource> list = new ArrayList<IInfrastructureResource>();
			list.add(resource);
			partialResources.add(list);
		}
		return partialResources;
	}

	@Override
	public ResourceOccupancy getOccupancy(IInfrastructureResource resource) {
		// The end time is left null; releaseResource records an occupancy with the release time as
		// end.
		return ResourceOccupancy.create(resource, getEarliestResourceGrantTime(resource), null);
	}

	private Time getEarliestResourceGrantTime(IInfrastructureResource resource) {
		Course course = Course.getInstance(locator.getWholeCoursePoints(), getFullPath(), locator.getInitialStatus());
		// Time at which the head passes the resource start on the whole course; if the course does
		// not reach that position, the initial status of the course in the MA is used.
		TrainDynamics startDynamics = course.getDynamicsByPosition(resource.getPath().getStartPosition(), false);
		if (startDynamics == null)
			startDynamics = locator.getCourseInMA().getInitialStatus();
		// A start inside a recorded start piece is replaced by that piece's start, so the whole
		// piece is granted together.
		for (LinkPath startPath:startPathList) {
			if (startPath.include(startDynamics.getHeadPosition())) {
				startDynamics = course.getDynamicsByPosition(startPath.getStartPosition(), true);
				break;
			}
		}
		
		// extra setup time when the resource contains a junction
		Duration prepareForJunction = Duration.fromTotalSecond(0.0);
		for (LinkEdge edge : resource.getPath().getEdges()) {
			// An element with more than two ports is a junction; one junction is enough for the
			// flat 3 s, which is not added per junction.
			if (edge.getLink().getInfrastructureElement().getPorts().size() > 2) {
				prepareForJunction = Duration.fromTotalSecond(3.0);
			}
		}
		// Example: head reaches the start at 500 s, the resource has a junction, and the worst
		// case lasts 40 s, giving 457 s.
		return startDynamics.getTime().subtract(prepareForJunction).subtract(calculateWorstCaseDuration(startDynamics));
	}


	/**
	 * Models the train accelerating for the before-duration and then braking to a stop, and
	 * returns that time. The peak starts at the lower of the train's maximum and the line speed at
	 * the head, and drops 1 km/h per try until the curve respects line speeds. If it falls below
	 * the current velocity, only braking from the current velocity is timed.
	 */
	private Duration calculateWorstCaseDuration(TrainDynamics dynamics) {
		double stepKMH = 1;
		Velocity maximum = Velocity.fromKilometerPerHour(
				Double.min(getTrainDefinition().getMaxVelocity().getKilometerPerHour(),
						dynamics.getHeadPosition().getLink().getMaxVelocityAt(dynamics.getHeadPosition().getDistance()).getKilometerPerHour()));

		// lower the peak velocity step by step until accelerating and braking respects the speed limits
		boolean findValid = false;
		while(!findValid) {
			List<DiscretePoint> accelerationCurve = CharacteristicSectionCalculator.calculateAccelerationCurve(
					dynamics.getVelocity(), maximum, getTrainDefinition());
			List<DiscretePoint> curve = generateCurveInTime(accelerationCurve, ILSetting.getBeforeDuration());
			// The peak becomes the velocity actually reached after the before-duration, which can
			// be below the cap; the next try subtracts 1 km/h from this value.
			maximum = Velocity.copy(curve.get(curve.size() - 1).getVelocity());
			List<DiscretePoint> brakingCurve = CharacteristicSectionCalculator.calculateBrakingCurve(maximum,
					Velocity.fromKilometerPerHour(0), getTrainDefinition());
			curve.addAll(brakingCurve);
			findValid = isValidForWorstCase(dynamics.getHeadPosition(), curve);
			if (findValid)
				return DiscretePoint.getTotalDuration(curve);
			maximum = Velocity.fromKilometerPerHour(maximum.getKilometerPerHour() - stepKMH);
			// Example: at 60 km/h with peaks tried at 85, 84, and so on, the loop ends once the
			// peak would drop below 60 km/h.
			if (maximum.getKilometerPerHour() < dynamics.getVelocity().getKilometerPerHour()) {
				break;
			}
		}
		List<DiscretePoint> brakingCurve = CharacteristicSectionCalculator.calculateBrakingCurve(dynamics.getVelocity(),
				Velocity.fromKilometerPerHour(0), getTrainDefinition());
		return DiscretePoint.getTotalDuration(brakingCurve);	
	}
	
	/**
	 * Lays the curve along the path ahead of the head, summing each point's step length, and
	 * compares each point's velocity with the speed limit at the end of the geometry-split edge
	 * where it falls. Example: edges 0 to 50 m at 80 km/h and 50 to 120 m at 60 km/h; a point at
	 * 30 m with 70 km/h passes, and a point at 90 m with 65 km/h returns false.
	 */
	private boolean isValidForWorstCase(RelativePosition headPosition, List<DiscretePoint> curve) {
		LinkPath path = getFullPath().getForwardPartialPath(headPosition, DiscretePoint.getTotalLength(curve));
		double meterStart = 0;
		double meterCurve = curve.get(0).getDistance().getMeter();
		int curveIdx = 0;
		for (LinkEdge edge : path.getEdges()) {
			for (LinkEdge splitEdge : edge.splitByGeometry()) {
				double meterEnd = meterStart + splitEdge.getLength().getMeter();
				while(meterCurve <= meterEnd) {
					DiscretePoint point = curve.get(curveIdx);
					if (point.getVelocity().getKilometerPerHour() > splitEdge.getMaxVelocityAtEnd().getKilometerPerHour())
						return false;
					curveIdx++;
					// Stops before reading past the last point; the outer loops then finish
					// without further checks.
					if (curveIdx >= curve.size()) break;
					meterCurve += curve.get(curveIdx).getDistance().getMeter();
				}
				meterStart = meterEnd;
			}
		}
		return true;
	}
	
	// cuts or extends the acceleration curve so that it lasts exactly the given duration
	private List<DiscretePoint> generateCurveInTime(List<DiscretePoint> acceCurve, Duration duration) {
		// Example: points of 4 s each and a 10 s target; after the third point the total is 12 s,
		// so it is replaced by a 2 s point whose velocity is interpolated linearly from the second
		// point's. The first point is never split. If the curve ends early, its last velocity is
		// held for the remaining time.
		List<DiscretePoint> newPoints = new ArrayList<DiscretePoint>();
		double totalMS = 0;
		for (int i = 0; i < acceCurve.size(); i ++) {
			totalMS += acceCurve.get(i).getDuration().getTotalMilliSecond();
			if (i > 0 && totalMS >= duration.getTotalMilliSecond()) {
				Duration d = Duration.fromTotalMilliSecond(duration.getTotalMilliSecond() 
						- (totalMS - acceCurve.get(i).getDuration().getTotalMilliSecond()));
				double a = (acceCurve.get(i).getVelocity().getMeterPerSecond() -
						acceCurve.get(i-1).getVelocity().getMeterPerSecond()) /
								acceCurve.get(i).getDuration().getTotalSeconds();
				Velocity v = Velocity.
						fromMeterPerSecond(acceCurve.get(i-1).getVelocity().getMeterPerSecond() + a * d.getTotalSeconds());
				newPoints.add(new DiscretePoint(
						Length.fromMeter(v.getMeterPerSecond() * d.getTotalSeconds()), v, d));
				return newPoints;
			}
			newPoints.add(acceCurve.get(i));
		}
		Velocity v = Velocity.copy(newPoints.get(newPoints.size() - 1).getVelocity());
		Duration d = Duration.fromTotalMilliSecond(duration.getTotalMilliSecond() - totalMS);
		newPoints.add(new DiscretePoint( 
				Length.fromMeter(v.getMeterPerSecond() * d.getTotalSeconds()), v, d));
		return newPoints;
	}
	
	@Override
	public void releaseResource(ReleaseResourceEvent event) {
		// Only the part of a released resource from the MA rear onward is used; a resource that
		// does not contain the MA start, or whose remaining part has zero length, is ignored.
		IInfrastructureResource resource = event.getResource();
		if (!resource.getPath().getStartPosition().equals(MA.getMAPath().getStartPosition())) {
			if (!event.getResource().getPath().include(MA.getMAPath().getStartPosition())) {
				return ;
			} else {
				LinkPath validPath = event.getResource().getPath().getPartialPath(MA.getMAPath().getStartPosition());
				if (validPath.getLength().getMeter() == 0.0) {
					return ;
				}
				resource = MovingBlockResource.create(validPath);
			}
		}
		// The MA loses this path at its rear, and the occupancy is stored with the earliest grant
		// time as start and the release time as end.
		MA.discardPath(resource.getPath());
		blockingTimeStairWay.add(ResourceOccupancy.create(resource, getEarliestResourceGrantTime(resource), event.getScheduleTime()));
	}
	
	/**
	 * Cuts the MA from its rear into contiguous pieces and schedules a leave event for each once
	 * the head is train length plus safe distance beyond the piece end, plus the after-duration.
	 * Example: a piece ends at 5 m, a 200 m train needs its head at 305 m, reached at 120 s; with
	 * a 10 s after-duration the leave event is at 130 s.
	 */
	private void scheduleReleaseEvents(Course course) {
		RelativePosition startPos = MA.getMAPath().getStartPosition();
		LinkPath resourcePath = null;
		double interval_meter;
		boolean shouldSearch;
		while(true) {
			shouldSearch = true;
			resourcePath = null;
			interval_meter = update_interval.getMeter();
			// extend the released section until it does not end inside a junction
			while (shouldSearch) {
				resourcePath = MA.getMAPath().getForwardPartialPath(startPos, Length.fromMeter(interval_meter), true);
				// A piece is grown in 5 m steps until it ends on an element with exactly two
				// ports, so no piece ends inside a junction.
				if (resourcePath == null || resourcePath.getEndPosition().getInfrastructureElement().getPorts().size() == 2) {
					shouldSearch = false;
				} else {
					interval_meter += update_interval.getMeter();
				}
			}
			// A null piece ends the chain.
			if (resourcePath == null)
				return;
			LinkPath validPath = MA.getMAPath().getForwardPartialPath(resourcePath.getEndPosition(),
					getTrainDefinition().getLength().add(safe_distance), true);
			// The 1E-6 tolerance keeps rounding from stopping a release whose clearance exactly
			// fits the MA.
			if (validPath.getLength().getMeter() + 1E-6 < getTrainDefinition().getLength().add(safe_distance).getMeter())
				return;
			RelativePosition headPosition = validPath.getEndPosition();
			TrainDynamics headDynamics = course.getDynamicsByPosition(headPosition, false);
			if (headDynamics == null)
				return;
			MovingBlockResource releasedResource =  MovingBlockResource.create(resourcePath);
			Time releaseTime = headDynamics.getTime().add(ILSetting.getAfterDuration());
			TrainDynamics releaseStatus = course.getDynamics(releaseTime);
			// Release times beyond the end of the course stop the chain; the remaining MA rear is
			// handled by a later call.
			if (releaseStatus == null)
				break;
			eventManager.raiseEventToTrain(UpdateLocationEvent.create(releaseStatus, this));
			eventManager.raiseEventToTrain(LeaveResourceEvent.create(
					releaseTime, releasedResource, this));
			// The next piece starts where this one ended, so released pieces are contiguous.
			startPos = resourcePath.getEndPosition();
		}
	}

	/**
	 * Holds one granted interval, in meters along the total granted length shifted back by the
	 * train length, with its grant time.
	 */
	class GrantRecord {
		private double startMeter = 0;
		private double endMeter = 0;
		private Time grantTime = null;

		public void generateGrantRecords(
				double startMeter, double endMeter, Time grantTime,
				IInfrastructureResource resource, Course course) {
			List<GrantRecord> records = new ArrayList<>();
			RelativePosition startPos = resource.getPath().getStartPosition();
			LinkPath restPath = null;
			double recordStartMeter = startMeter;
			Time recordStartTime = null;
			while (true) {
				restPath = resource.getPath().getForwardPartialPath(startPos, start_resource_length);
				if (recordStartTime == null) {
					recordStartTime = Time.getInstance(grantTime);
				} else {
					TrainDynamics dynamics = course.getDynamicsByPosition(startPos, false);
					course.getDynamics(dynamics.getTime().subtract(ILSetting.getBeforeDuration()));
				}
				if (restPath == null || restPath.getLength().compareTo(start_resource_length) < 0) {
					records.add(new GrantRecord(recordStartMeter, endMeter, recordStartTime));
				}
			}
		}

		public GrantRecord(double startMeter, double endMeter, Time grantTime) {
			this.startMeter = startMeter;
			this.endMeter = endMeter;
			this.grantTime = grantTime;
		}

		public double getStartMeter() {
			return startMeter;
		}

		public double getEndMeter() {
			return endMeter;
		}

		public Time getGrantTime() {
			return grantTime;
		}
	}

	/**
	 * One record is appended per grant in grantRequestedMA.
	 */
	private List<GrantRecord> grantRecords = new ArrayList<GrantRecord>();
	/**
	 * Field initializers run in declaration order after the super constructor, so safe_distance is
	 * already set here.
	 */
	private Length start_resource_length = getTrainDefinition().getLength().add(safe_distance);

	
	/**
	 * Example: with 1000 m granted so far, 400 m newly granted and a 200 m train, the record spans
	 * 800 to 1200 m and the total becomes 1400 m.
	 */
	@Override
	public void grantRequestedMA(LinkPath newGrantedPath, List<IInfrastructureResource> newGrantedresources, Time requestTime,
			Time grantTime) {
		getTrain().wakeUp();
		double totalMeter = totalGrantedMALength.getMeter();
		double newGrantedMeter = 0.0;
		for (IInfrastructureResource resource : newGrantedresources) {
			newGrantedMeter += resource.getPath().getLength().getMeter();
		}
		grantRecords.add(new GrantRecord(totalMeter - getTrainDefinition().getLength().getMeter(),
				totalMeter + newGrantedMeter - getTrainDefinition().getLength().getMeter(), grantTime));
		totalMeter += newGrantedMeter;
		totalGrantedMALength = Length.fromMeter(totalMeter);
		// The first grant creates the MA; later grants extend it at the grant time.
		if (MA != null) {
			MA.extend(newGrantedPath, grantTime);
		} else {
			MA = MovementAuthority.create(requestTime, grantTime, newGrantedPath);
		}
		// The locator is advanced to the latest grant time before new events are scheduled.
		locator.updateTrainDynamicsByTime(MA.getLastGrantTime());
	}
	
	@Override
	public LinkedHashSet<InfrastructureElement> getInvolvedJunctions() {
		return involvedJunctionSet;
	}

	@Override
	public Length getDistanceForGrantingResources(List<IInfrastructureResource> routeResources) {
		return null;
	}
	
	@Override
	protected void simulateInCurrentMA(MovementAuthorityGrantedEvent event) {
		TrainDynamics status = locator.getDynamics();

		// Head distance is measured along the MA; operational points are collected by their
		// distance in the same measure.
		Length headDistance = MA.findFirstDistance(status.getHeadPosition(), null);
		TreeMap<Length, Set<InfrastructureObject>> opMap = findOperationalPoints(headDistance);
		
		int nextArrivedOPIndex = arrivedOPIndex + 1;
		
		// The course runs from the head to the next expected stop, using the departure deviation
		// of the last departed stop when there is one.
		Course courseFromCurrentHead = locator.calculateCourseFromHead(status, MA, nextArrivedOPIndex, 
				departuredOPIndex >= 0 ? departureDeviations[departuredOPIndex] : null);
		locator.updateCourse(courseFromCurrentHead, headDistance, totalGrantedMALength, MA.getMAPath(), true);
				
		InfrastructureObject nextOP = getTripSection().getTripElements()
				.get(nextArrivedOPIndex).getOperationalPoint();
		for (Map.Entry<Length, Set<InfrastructureObject>> entry : opMap.entrySet()) {
			Set<InfrastructureObject> operationalPoints = entry.getValue();
			// Example: a stop at 1200 m in the MA with the head at 900 m lies 300 m along the
			// course; stops more than 1E-6 m behind the head are skipped.
			Length validDistance = Length.fromMeter(entry.getKey().getMeter()
					- headDistance.getMeter());
			if (validDistance.getMeter() < -1E-6)
				continue;
			TrainDynamics targetStatus = courseFromCurrentHead.getDynamics(validDistance, false);
			// If the distance lies beyond the course, the course is rebuilt once from the same
			// status and queried again.
			if (targetStatus == null) {
				courseFromCurrentHead = locator.calculateCourseFromHead(status, MA, nextArrivedOPIndex,
						departuredOPIndex >= 0 ? departureDeviations[departuredOPIndex] : null);
				targetStatus = courseFromCurrentHead.getDynamics(validDistance, false);
			}
			eventManager.raiseEventToTrain(UpdateLocationEvent.create(targetStatus, this));
            for (InfrastructureObject object : operationalPoints) {
                // Only the next expected stop raises an arrival; other objects at the same
                // distance only get the location update.
                if (object instanceof IOperationalPoint&&object.equals(nextOP)) {
                    eventManager.raiseEventToTrain(ArriveOperationalPointEvent.create(
                            targetStatus.getTime(), (IOperationalPoint) object, this));
                    // The expected index advances with each arrival but never past the last trip
                    // element.
                    if (nextArrivedOPIndex < getTripSection().getTripElements().size() - 1) {
                    	nextArrivedOPIndex ++;
                    	nextOP = getTripSection().getTripElements()
                			.get(nextArrivedOPIndex).getOperationalPoint();
                    }
                }
            }
		}
		scheduleRequestEvents(courseFromCurrentHead);
		// Requests are timed on the course from the head, while releases use the locator's course
		// over the whole MA.
		scheduleReleaseEvents(locator.getCourseInMA());
		
	}
}
