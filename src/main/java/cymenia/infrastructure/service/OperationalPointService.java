/*
 * Indexes operational points in memory: stops, measurement points and signals are filed by the id
 * of the element they sit on, and those that are operational points are also appended to a list
 * per station. Store methods assign an id from ServiceUtility when missing and update both
 * indexes. Lookups go by station and name, by link, or by a named station route whose path edges
 * are resolved to links and gathered link by link. The element and network services are reached
 * through ServiceUtility.
 */
package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.MeasurementPoint;
import cymenia.infrastructure.object.dto.Stop;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.StationRoute;
import cymenia.infrastructure.signalling.dto.AbstractSignal;

public class OperationalPointService implements IOperationalPointService {

	OperationalPointService(ServiceUtility serviceUtility) {
		this.serviceUtility = serviceUtility;
	}

	@Override
	public IOperationalPoint findOperationalPointByName(Station station, String OPName){
		// First pass matches the name against the track id of each operational point stored for
		// the station, in storage order, and returns the first match.
		List<IOperationalPoint> opList = stationOperationalPointsMap.get(station.getId());
		if(opList!=null){
			for(IOperationalPoint op:opList){
				if(op.getTrackId().equals(OPName))
					return op;
			}
		}
		
		// Fallback searches the measurement points of each element of the station by name, so a
		// measurement point is found by name even when its track id differs; elements without
		// measurement points are skipped and null is returned when neither pass matches.
		for (InfrastructureElement element : serviceUtility.getInfrastructureElementService().findElementsByStation(station)) {
			Map<Integer, MeasurementPoint> station_mp_map = this.elementMeasurementPointMap.get(element.getId());
			
			if (station_mp_map == null) continue;
			for (MeasurementPoint mp:station_mp_map.values()) {
				if (mp.getName().equals(OPName))
					return mp;
			}
		}
		return null;
	}
	@Override
	public Collection<IOperationalPoint> findOperationalPointsByLink(Link link) {
		List<IOperationalPoint> points = new ArrayList<IOperationalPoint>();
		// A stop counts only when the link of its first position equals this link; the result
		// lists stops, then measurement points, then signals.
		for (Stop stop : findStopsByElement(link.getInfrastructureElement())) {
			if (stop.getPositions().get(0).getLink().equals(link)) {
				points.add(stop);
			}
		}

		// Every measurement point on the element is added, whichever of its links it lies on.
		points.addAll(findMeasurementPointsByElement(link.getInfrastructureElement()));

		for (AbstractSignal signal : findOperationalPointSignalsByElement(link.getInfrastructureElement())) {
			if (signal.getPositions().get(0).getLink().equals(link)) {
				points.add((IOperationalPoint) signal);
			}
		}

		return Collections.unmodifiableList(points);
	}
	
	@Override
	public List<IOperationalPoint> findOperationalPointsByStationRoute(String stationName, String stationRouteName) {
		List<IOperationalPoint> points = new ArrayList<IOperationalPoint>();

		// Resolves the station by name first, then the route by name within that station.
		StationRoute stationRoute = serviceUtility.getNetworkService()
				.findStationRouteByName(serviceUtility.getNetworkService().findStationByName(stationName), stationRouteName);

		if (stationRoute != null) {
			// Points are gathered edge by edge in path order, so a link reached by two edges
			// contributes its points twice.
			for (LinkEdge edge : stationRoute.getPath().getEdges()) {
				points.addAll(serviceUtility.getOperationalPointService().findOperationalPointsByLink(edge.getLink()));
			}
		} else
			return points;

		return points;
	}

	private Collection<Stop> findStopsByElement(InfrastructureElement element) {
		Map<Integer, Stop> stops = elementStopMap.get(element.getId());
		if (stops != null) {
			// Returns a live unmodifiable view of the element's stops, or a new empty list when
			// the element has none; the two finders below follow the same rule.
			return Collections.unmodifiableCollection(stops.values());
		} else {
			return new ArrayList<Stop>();
		}
	}

	private Collection<MeasurementPoint> findMeasurementPointsByElement(InfrastructureElement element) {
		Map<Integer, MeasurementPoint> measurementPoints = elementMeasurementPointMap.get(element.getId());
		if (measurementPoints != null) {
			return Collections.unmodifiableCollection(measurementPoints.values());

		} else {
			return new ArrayList<MeasurementPoint>();
		}
	}

	private Collection<AbstractSignal> findOperationalPointSignalsByElement(InfrastructureElement element) {
		Map<Integer, AbstractSignal> opSignals = opSignalMap.get(element.getId());
		if (opSignals != null) {
			return Collections.unmodifiableCollection(opSignals.values());
		} else {
			return new ArrayList<AbstractSignal>();
		}
	}

	@Override
	public AbstractSignal storeOperationalPointSignal(AbstractSignal signal) {
		if (signal.getId() == null) {
			signal.setPersistedId(serviceUtility.generateId());
		}

		InfrastructureElement element = signal.getElement();
		// Every signal goes into the per-element index, but only those implementing
		// IOperationalPoint also join the station list.
		Map<Integer, AbstractSignal> signals = opSignalMap.get(element.getId());
		if (signals == null) {
			signals = new HashMap<Integer, AbstractSignal>();
			opSignalMap.put(element.getId(), signals);
		}

		signals.put(signal.getId(), signal);

		if (signal instanceof IOperationalPoint) {
			Station station = element.getStation();
			List<IOperationalPoint> opList = stationOperationalPointsMap.get(station.getId());
			if (opList == null) {
				opList = new ArrayList<IOperationalPoint>();
				stationOperationalPointsMap.put(station.getId(), opList);
			}

			// The station list is a List, so storing the same signal again appends it a second
			// time, while the per-element map just replaces it by id.
			opList.add((IOperationalPoint) signal);
		}
		return signal;
	}

	@Override
	public Collection<IOperationalPoint> findOperationalPointsByStation(Station station) {
		List<IOperationalPoint> ops = stationOperationalPointsMap.get(station.getId());
		if (ops != null) {
			// A live unmodifiable view, so points stored later for this station appear in it.
			return Collections.unmodifiableCollection(ops);

		} else {
			return new ArrayList<IOperationalPoint>();
		}

	}

	@Override
	public Stop storeStop(Stop stop) {
		if (stop.getId() == null) {
			stop.setPersistedId(serviceUtility.generateId());
		}

		InfrastructureElement element = stop.getElement();
		Map<Integer, Stop> stops = elementStopMap.get(element.getId());
		if (stops == null) {
			stops = new HashMap<Integer, Stop>();
			elementStopMap.put(element.getId(), stops);
		}

		stops.put(stop.getId(), stop);

		// The station comes from the element the stop sits on, not from the stop itself.
		Station station = element.getStation();
		List<IOperationalPoint> opList = stationOperationalPointsMap.get(station.getId());
		if (opList == null) {
			opList = new ArrayList<IOperationalPoint>();
			stationOperationalPointsMap.put(station.getId(), opList);
		}

		opList.add(stop);
		return stop;
	}

	@Override
	public MeasurementPoint storeMeasurementPoint(MeasurementPoint measurementPoint) {
		if (measurementPoint.getId() == null) {
			measurementPoint.setPersistedId(serviceUtility.generateId());
		}

		InfrastructureElement element = measurementPoint.getElement();
		Map<Integer, MeasurementPoint> measurementPoints = elementMeasurementPointMap.get(element.getId());
		if (measurementPoints == null) {
			measurementPoints = new HashMap<Integer, MeasurementPoint>();
			elementMeasurementPointMap.put(element.getId(), measurementPoints);
		}

		measurementPoints.put(measurementPoint.getId(), measurementPoint);

		// As with stops, the point joins the station list, where the first pass of
		// findOperationalPointByName also compares its track id.
		Station station = element.getStation();
		List<IOperationalPoint> opList = stationOperationalPointsMap.get(station.getId());
		if (opList == null) {
			opList = new ArrayList<IOperationalPoint>();
			stationOperationalPointsMap.put(station.getId(), opList);
		}

		opList.add(measurementPoint);
		return measurementPoint;
	}

	private ServiceUtility serviceUtility;

	private Map<Integer, Map<Integer, Stop>> elementStopMap = new HashMap<Integer, Map<Integer, Stop>>();
	private Map<Integer, Map<Integer, MeasurementPoint>> elementMeasurementPointMap = new HashMap<Integer, Map<Integer, MeasurementPoint>>();
	private Map<Integer, Map<Integer, AbstractSignal>> opSignalMap = new HashMap<Integer, Map<Integer, AbstractSignal>>();
	/**
	 * Per-station list of stops, measurement points and operational-point signals in storage
	 * order, searched by findOperationalPointsByStation and the first pass of
	 * findOperationalPointByName.
	 */
	private Map<Integer, List<IOperationalPoint>> stationOperationalPointsMap = new HashMap<Integer, List<IOperationalPoint>>();

}
