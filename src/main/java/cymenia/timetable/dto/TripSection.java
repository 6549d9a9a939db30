package cymenia.timetable.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.StationRoute;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.utilities.NetworkPathSearcher;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.units.Time;

/**
 * the part of a trip run with one train definition: its stops and passes
 * (trip elements) with the path between them
 */
public class TripSection extends IdObject {

	/**
	 * Resolves the entries against the infrastructure: station by name,
	 * operational point by track id, station route by name; consecutive station
	 * routes are joined by the shortest path between them.
	 * 
	 * @param trainDef
	 *            train definition, may be null
	 * @return the section, or null if an entry cannot be resolved or two station
	 *         routes are not connected
	 */
	public static TripSection createTripSection(TrainDefinition trainDef, List<EntryInfo> entries,
			IInfrastructureServiceUtility infraUtility) {
		TripSection section = new TripSection(trainDef);
		NetworkPathSearcher searcher = null;
		StationRoute lastRoute = null;

		for (EntryInfo entry : entries) {
			Station station = infraUtility.getNetworkService().findStationByName(entry.getStationId());
			if (station == null) {
				return null;
			}
			IOperationalPoint op = infraUtility.getOperationalPointService().findOperationalPointByName(station,
					entry.getTrackId());
			StationRoute route = infraUtility.getNetworkService().findStationRouteByName(station,
					entry.getStationRouteName());
			if (op == null || route == null || !route.getPath().include((InfrastructureObject) op)) {
				return null;
			}

			LinkPath path = LinkPath.create();
			if (lastRoute == null) {
				path.append(route.getPath());
			} else if (route.equals(lastRoute)) {
				// a further operational point on the same station route: the previous
				// element's path ends at this one
				TripElement last = section.tripElements.get(section.tripElements.size() - 1);
				RelativePosition lastPosition = last.getPath().findFirstPosition(last.getOperationalPoint());
				RelativePosition position = last.getPath().findFirstPosition((InfrastructureObject) op, lastPosition);
				if (position == null) {
					return null;
				}
				path.append(last.getPath().getPartialPath(position));
				last.setPath(last.getPath().getPartialPath(last.getPath().getStartPosition(), position));
			} else {
				RelativePosition from = section.tripElements.get(section.tripElements.size() - 1).getPath()
						.getEndPosition();
				RelativePosition to = route.getPath().getStartPosition();
				if (!from.equals(to)) {
					if (searcher == null) {
						searcher = NetworkPathSearcher
								.getInstance(infraUtility.getInfrastructureElementService().findElements());
					}
					LinkPath connection = searcher.searchShortestPath(from, to);
					if (connection == null) {
						return null;
					}
					path.append(connection);
				}
				if (!path.append(route.getPath())) {
					return null;
				}
			}

			String reference = entry.getStationId() + "%" + entry.getTrackId() + "%" + entry.getStationRouteName(); //$NON-NLS-1$ //$NON-NLS-2$
			section.tripElements.add(TripElement.create(reference, station, (InfrastructureObject) op, path,
					entry.getDepartureTime(), entry.getStopTime()));
			lastRoute = route;
		}

		if (section.tripElements.isEmpty()) {
			return null;
		}
		return section;
	}

	private TripSection(TrainDefinition trainDef) {
		super();
		this.id = null;
		this.trainDefinition = trainDef;
	}

	public List<TripElement> getTripElements() {
		return Collections.unmodifiableList(tripElements);
	}

	public Trip getTrip() {
		return trip;
	}

	void setTrip(Trip trip) {
		this.trip = trip;
	}

	public TrainDefinition getTrainDefinition() {
		return trainDefinition;
	}

	/**
	 * @return the arrive time at the first operational point
	 */
	public Time getStartTime() {
		return tripElements.get(0).getArriveTime();
	}

	/**
	 * @return the position of the first operational point on the first path, or
	 *         null
	 */
	public RelativePosition getStartHeadPosition() {
		TripElement first = tripElements.get(0);
		return first.getPath().findFirstPosition(first.getOperationalPoint());
	}

	/**
	 * @return the path from the operational point of element i to the one of
	 *         element i+1
	 */
	public LinkPath getNextPathStartFrom(int i) {
		TripElement current = tripElements.get(i);
		TripElement next = tripElements.get(i + 1);
		LinkPath path = LinkPath.create();
		path.append(current.getPath().getPartialPath(current.getPath().findFirstPosition(current.getOperationalPoint())));
		path.append(next.getPath().getPartialPath(next.getPath().getStartPosition(),
				next.getPath().findFirstPosition(next.getOperationalPoint())));
		return path;
	}

	private final TrainDefinition trainDefinition;
	private final List<TripElement> tripElements = new ArrayList<>();
	private Trip trip;

	private static final long serialVersionUID = 1L;
}
