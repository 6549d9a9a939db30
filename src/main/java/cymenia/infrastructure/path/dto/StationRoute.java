/*
 * Holds a named path through one station from a start border to an end border; instances are built
 * only through create. findFromStation and findToStation run a breadth-first walk over the link
 * graph, from the reversed first link or from the last link, until they reach an element of
 * another station. isConnectToRoute walks forward from the last link until it finds the other
 * route's first link. Both walks step through addNextLinks, which goes from a link's end port to
 * the neighbouring port and takes the links that start there.
 */
package cymenia.infrastructure.path.dto;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cymenia.common.IdObject;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.StationBorder;

/**
 * A path through one station between two of its borders.
 */
public class StationRoute extends IdObject {
	private static final long serialVersionUID = 1L;

	private Station station;
	private String name;
	private LinkPath path;
	private StationBorder start;
	private StationBorder end;
	/**
	 * Starts as an empty list. setOperationalPoints replaces it with the caller's own list object.
	 */
	private List<IOperationalPoint> operationalPoints = new ArrayList<IOperationalPoint>();

	public static StationRoute create(Station station, String name, LinkPath path, StationBorder start,
			StationBorder end) {
		return new StationRoute(station, name, path, start, end);
	}

	private StationRoute(Station station, String name, LinkPath path, StationBorder start, StationBorder end) {
		this.station = station;
		this.name = name;
		this.path = path;
		this.start = start;
		this.end = end;
	}

	public String getName() {
		return name;
	}

	public Station getStation() {
		return station;
	}

	public LinkPath getPath() {
		return path;
	}

	public StationBorder getStart() {
		return start;
	}

	public StationBorder getEnd() {
		return end;
	}

	public void setOperationalPoints(List<IOperationalPoint> operationalPoints) {
		this.operationalPoints = operationalPoints;
	}

	/**
	 * @return the station a train comes from when it enters this route, or null
	 */
	public Station findFromStation() {
		// With no edges there is no first link to start from, and get(0) would throw.
		if (path.getEdges().isEmpty()) {
			return null;
		}
		// The reversed first link points back out of the route's start, so the walk runs against
		// the travel direction, towards where the train comes from.
		return findNextStation(path.getEdges().get(0).getLink().getReverse());
	}

	/**
	 * @return the station a train reaches when it leaves this route, or null
	 */
	public Station findToStation() {
		if (path.getEdges().isEmpty()) {
			return null;
		}
		// The last link in its own direction leads out past the route's end.
		return findNextStation(path.getEdges().get(path.getEdges().size() - 1).getLink());
	}

	/**
	 * @return true, if a train leaving this route enters the given route
	 */
	public boolean isConnectToRoute(StationRoute route) {
		// A route with no edges has no end link or start link, so it cannot take part in a
		// connection.
		if (path.getEdges().isEmpty() || route.path.getEdges().isEmpty()) {
			return false;
		}
		LinkEdge last = path.getEdges().get(path.getEdges().size() - 1);
		LinkEdge first = route.path.getEdges().get(0);
		// When both ends lie on the same link, the routes connect if the next route starts at or
		// beyond this one's end, with 1e-6 m of tolerance. For example, an end at 120.0 and a
		// start at 119.9999995 gives 119.9999995 >= 119.999999, which is true.
		if (last.getLink().equals(first.getLink())) {
			return first.getStartLength().getMeter() >= last.getEndLength().getMeter() - 1.0e-6;
		}

		Set<Link> visited = new HashSet<Link>();
		Deque<Link> links = new ArrayDeque<Link>();
		// The walk starts from the successors of the last link, because the same-link case has
		// already been handled above.
		addNextLinks(last.getLink(), links);
		while (!links.isEmpty()) {
			Link link = links.poll();
			if (link.equals(first.getLink())) {
				return true;
			}
			Station linkStation = link.getInfrastructureElement().getStation();
			// The first link is tested before this check, so inside the target station only that
			// exact link counts. Other links of that station are not expanded, and the walk cannot
			// reach the first link by a way through its own station. The visited set ends the walk
			// on loops in the track.
			if (visited.add(link) && !route.station.equals(linkStation)) {
				addNextLinks(link, links);
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return new StringBuilder("StationRoute [station=").append(station).append(", name=").append(name).append("]")
				.toString();
	}

	/* Private methods */

	/**
	 * Walks on from the given link (searching breadth first) until an element
	 * of another station.
	 */
	private Station findNextStation(Link link) {
		Set<Link> visited = new HashSet<Link>();
		Deque<Link> links = new ArrayDeque<Link>();
		links.add(link);
		while (!links.isEmpty()) {
			Link current = links.poll();
			// A link can be queued more than once; skipping repeats keeps the walk finite in
			// cyclic layouts.
			if (!visited.add(current)) {
				continue;
			}
			Station currentStation = current.getInfrastructureElement().getStation();
			// Links of this route's own station, and links whose element has no station, are
			// walked through. In breadth-first order the first foreign station found is the one
			// the fewest link steps away.
			if (currentStation != null && !currentStation.equals(station)) {
				return currentStation;
			}
			addNextLinks(current, links);
		}
		return null;
	}

	private static void addNextLinks(Link link, Deque<Link> links) {
		// A null neighbour marks the end of the track, so nothing is added from there.
		Port next = link.getEndPort().getNeighbour();
		if (next != null) {
			links.addAll(next.getInfrastructureElement().getLinksStartFrom(next));
		}
	}
}
