/*
 * Works out the chain of signalling routes that covers a trip section, from the operational point
 * of its first trip element to that of its last, and splits each route into partial routes at
 * route releasing points. The constructor gathers the links and stations of the trip section, and
 * the route filters use them. getRoutes reads the main signals in trip order. It chains routes
 * backwards from the first usable signal until the start position is covered, then forwards until
 * the end position is covered, and returns null when either side cannot be closed. The static
 * buildFullPath joins the trip element paths into one path, with the first and last elements
 * trimmed.
 */
package cymenia.simulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.IMainSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Length;

/**
 * Trip path manager.
 *
 */
public class TripPathManager {

	/**
	 * Creates a trip path manager.
	 * 
	 * @param tripSection
	 *            Trip section.
	 * @param infraUtility
	 *            Infrastructure service utility.
	 */
	TripPathManager(TripSection tripSection, IInfrastructureServiceUtility infraUtility) {
		this.tripSection = tripSection;
		this.serviceUtility = infraUtility;

		// linkSet and stationSet are filled only here and never change afterwards;
		// findfittingRoutesWithLinks tests each route's links against them.
		for (TripElement element : this.tripSection.getTripElements()) {
			LinkPath path = element.getPath();
			for (LinkEdge linkEdge : path.getEdges()) {
				linkSet.add(linkEdge.getLink());
			}

			// Trip elements that share a station add it once, since the set ignores duplicates.
			stationSet.add(element.getOperationalPoint().getElement().getStation());
		}
	}

	/**
	 * Get the routes of the trip section.
	 * 
	 * @return Routes.
	 */
	public List<Route> getRoutes() {
		List<Route> routeSequences = new ArrayList<>();
		// The flags are fields and keep their values after a call, so each call resets them first.
		isStartFound = false;
		isEndFound = false;
		List<IMainSignal> mainSignals = buildMainSignalList();
		RelativePosition startPosition = findStartPosition();
		RelativePosition endPosition = findEndPosition();

		// A null return means no complete route sequence was found. Callers get no partial list.
		if ((startPosition == null) || (endPosition == null)) {

			return null;
		}

		if (mainSignals.size() == 0) {

			return null;
		}

		// Signals are tried in trip order, and the first one whose backward chain reaches the
		// start position wins. A failed attempt leaves routeSequences empty, because setStartRoute
		// restores its backup.
		int startIndex = 0;
		for (int i = 0; i < mainSignals.size(); i++) {
			if (setStartRoute(mainSignals.get(i), routeSequences, startPosition)) {
				startIndex = i;
				isStartFound = true;
				break;
			}
		}

		if (!isStartFound) {

			return null;
		}

		ISignal lastSignal = mainSignals.get(startIndex);
		int lastIndex = startIndex;
		for (int i = startIndex; i < mainSignals.size(); i++) {
			// Moves lastIndex to the next occurrence of lastSignal after the current index, if
			// there is one. This lets findFittingRoute pick among the signals that lie beyond it.
			// If the signal does not occur again, lastIndex stays where it was.
			for (int index = lastIndex + 1; index < mainSignals.size(); index++) {
				if (mainSignals.get(index).equals(lastSignal)) {
					i = index;
					lastIndex = index;
					break;
				}
			}

			Collection<Route> signalRoutes = serviceUtility.getSignallingService().findRoutesByStartSignal(lastSignal);
			// When no route fits, lastSignal is left unchanged. Later iterations then try the same
			// signal again until i reaches the end of the list.
			Route signalRoute = findFittingRoute(signalRoutes, mainSignals, lastIndex);
			if (signalRoute != null) {
				if (signalRoute.getPath().include(endPosition)) {
					routeSequences.add(signalRoute);
					lastSignal = signalRoute.getEndSignal();
					isEndFound = true;
					break;
				} else {
					routeSequences.add(signalRoute);
					lastSignal = signalRoute.getEndSignal();
				}
			}

			if (isEndFound) {
				break;
			}
		}

		// The main signal list ran out before a route covered the end position, so the chain
		// continues forwards from the last end signal without the main signal ordering.
		if (!isEndFound) {
			isEndFound = setEndRoute(lastSignal, routeSequences, endPosition);
		}

		if (!isEndFound) {

			return null;
		}

		// Partial routes are built only once the whole sequence is complete.
		setPartialRoutes(routeSequences);

		return routeSequences;
	}

	/**
	 * Build the full path of the trip section.
	 * 
	 * @param ts
	 *            Trip section.
	 * @return Full path.
	 */
	public static LinkPath buildFullPath(TripSection ts) {
		// Each middle element contributes its full path. The first and last elements contribute
		// only a part of theirs.
		LinkPath path = LinkPath.create();
		for (int i = 0; i < ts.getTripElements().size(); i++) {
			TripElement element = ts.getTripElements().get(i);
			// When there is only one trip element, both trims apply to it: the start is moved back
			// and the end is cut at the operational point.
			if ((i == 0) || (i == (ts.getTripElements().size() - 1))) {
				RelativePosition start = element.getPath().getStartPosition();
				RelativePosition end = element.getPath().getEndPosition();
				if (i == 0) {
					// The start is moved back to the beginning of the partial path that reaches
					// backwards from the start head position over the train length, so the path
					// also covers the train's body behind its head.
					start = element.getPath()
							.getBackwardPartialPath(ts.getStartHeadPosition(), ts.getTrainDefinition().getLength())
							.getStartPosition();
				}
				if (i == (ts.getTripElements().size() - 1)) {
					end = element.getPath().findFirstPosition(element.getOperationalPoint());
				}
				// A trimmed position that falls outside the element's own path falls back to that
				// path's bound, so getPartialPath always gets positions on the path.
				if (!element.getPath().include(start)) {
					start = element.getPath().getStartPosition();
				}
				if (!element.getPath().include(end)) {
					end = element.getPath().getEndPosition();
				}
				path.append(element.getPath().getPartialPath(start, end));
			} else {
				path.append(element.getPath());
			}
		}

		return path;
	}

	/*
	 * Prepend routes backwards from the given signal until the start position is covered.
	 */
	private boolean setStartRoute(ISignal firstMainSignal, List<Route> routeSequences,
			RelativePosition startPosition) {
		boolean isStartFound = false;
		// Copies the list so that a failed search leaves it exactly as it was passed in.
		List<Route> backUp = new ArrayList<>();
		backUp.addAll(routeSequences);

		Collection<Route> routes = serviceUtility.getSignallingService().findRoutesByEndSignal(firstMainSignal);
		while (!isStartFound) {
			Route route = findFittingStartOrEndRoute(routes, startPosition, true);

			if (route == null) {
				break;
			}

			// Inserting at index 0 keeps the list in driving order while the search walks
			// backwards.
			routeSequences.add(0, route);

			if (route.getPath().include(startPosition)) {
				isStartFound = true;
				return isStartFound;
			} else {
				routes = serviceUtility.getSignallingService().findRoutesByEndSignal(route.getStartSignal());
			}
		}

		// Reached only when no fitting route remains. Routes prepended during this call are
		// dropped.
		routeSequences.clear();
		routeSequences.addAll(backUp);

		return false;
	}

	/*
	 * Append routes forwards from the given signal until the end position is covered.
	 */
	private boolean setEndRoute(ISignal lastSignal, List<Route> routeSequences, RelativePosition endPosition) {
		boolean isEndFound = false;
		List<Route> backUp = new ArrayList<>();
		// Copies the list so that a failed forward search leaves it as it was.
		backUp.addAll(routeSequences);

		Collection<Route> routes = serviceUtility.getSignallingService().findRoutesByStartSignal(lastSignal);
		while (!isEndFound) {
			Route route = findFittingStartOrEndRoute(routes, endPosition, false);

			if (route == null) {
				break;
			}

			// Appending keeps driving order. The next candidates are the routes that start at this
			// route's end signal.
			routeSequences.add(route);

			if (route.getPath().include(endPosition)) {
				isEndFound = true;
				return isEndFound;
			} else {
				routes = serviceUtility.getSignallingService().findRoutesByStartSignal(route.getEndSignal());
			}
		}

		routeSequences.clear();
		routeSequences.addAll(backUp);

		return false;
	}

	/*
	 * Build a list of the main signals of the trip section.
	 */
	private List<IMainSignal> buildMainSignalList() {
		List<IMainSignal> mainSignals = new ArrayList<>();

		for (TripElement element : this.tripSection.getTripElements()) {
			LinkPath path = element.getPath();
			for (LinkEdge linkEdge : path.getEdges()) {
				Collection<InfrastructureObject> objects = new ArrayList<>();

				// Keeps only the signals whose position on the link lies within the edge's
				// distance range, bounds included. Signals on other parts of the same element are
				// ignored.
				for (IMainSignal signal : serviceUtility.getSignallingService()
						.findMainSignalsByElement(linkEdge.getLink().getInfrastructureElement())) {
					InfrastructureObject obj = (InfrastructureObject) signal;
					RelativePosition position = obj.getPosition(linkEdge.getLink());
					if ((position != null)
							&& (position.getDistance().getMeter() >= linkEdge.getStartPosition().getDistance()
									.getMeter())
							&& (position.getDistance().getMeter() <= linkEdge.getEndPosition().getDistance()
									.getMeter())) {
						objects.add((InfrastructureObject) signal);
					}
				}

				// Sorting per link puts the signals in order along the edge before they are
				// appended. This gives the whole list trip order.
				objects = serviceUtility.getInfrastructureElementService().sortObjectsByLink(objects,
						linkEdge.getLink());

				for (InfrastructureObject object : objects) {
					// A signal on a link that appears in several edges or elements can appear more
					// than once. getRoutes relies on this when it searches for the next
					// occurrence.
					mainSignals.add((IMainSignal) object);
				}
			}
		}

		return mainSignals;
	}

	/*
	 * Find the start position of the trip section.
	 */
	private RelativePosition findStartPosition() {
		List<TripElement> course = this.tripSection.getTripElements();
		// The course must not be empty, because get(0) throws on an empty list.
		InfrastructureObject startObject = course.get(0).getOperationalPoint();

		for (LinkEdge edge : course.get(0).getPath().getEdges()) {
			// Returns the operational point's position on the first edge whose link belongs to the
			// point's element and gives a non-null position. If no edge does, the result is null.
			if (edge.getLink().getInfrastructureElement().equals(startObject.getElement())) {
				RelativePosition position = startObject.getPosition(edge.getLink());
				if (position != null) {

					return position;
				}
			}
		}

		return null;
	}

	/*
	 * Find the end position of the trip section.
	 */
	private RelativePosition findEndPosition() {
		List<TripElement> course = this.tripSection.getTripElements();
		InfrastructureObject endObject = course.get(course.size() - 1).getOperationalPoint();

		for (LinkEdge edge : course.get(course.size() - 1).getPath().getEdges()) {
			if (edge.getLink().getInfrastructureElement().equals(endObject.getElement())) {
				RelativePosition position = endObject.getPosition(edge.getLink());
				if (position != null) {

					return position;
				}
			}
		}

		return null;
	}

	/*
	 * Find the fitting route from the routes.
	 */
	private Route findFittingRoute(Collection<Route> routes, List<IMainSignal> mainSignals, int index) {
		// A single candidate is returned without any link check.
		if (routes.size() == 1) {
			return routes.iterator().next();
		}

		List<Route> fittingRoutes = findfittingRoutesWithLinks(routes, null, false);

		if (fittingRoutes.size() == 0) {

			return null;
		}

		if (fittingRoutes.size() == 1) {

			return fittingRoutes.get(0);
		}

		// Signals are scanned in trip order after index, so among several fitting routes the one
		// ending at the nearest later main signal wins.
		for (int i = (index + 1); i < mainSignals.size(); i++) {
			for (Route route : fittingRoutes) {
				if (route.getEndSignal().equals(mainSignals.get(i))) {

					return route;
				}
			}
		}

		return null;
	}

	/*
	 * Find the routes whose links fit the links and stations of the trip section.
	 */
	private List<Route> findfittingRoutesWithLinks(Collection<Route> routes, RelativePosition position,
			boolean isBackward) {
		List<Route> fitRoutes = new ArrayList<>();

		for (Route route : routes) {
			boolean isFit = true;
			for (LinkEdge edge : route.getPath().getEdges()) {
				Link link = edge.getLink();

				// A link of the trip section always fits. Any other link needs one of the
				// exceptions below.
				if (linkSet.contains(link)) {
					continue;
				} else if ((position != null) && route.getPath().include(position)) {
					// The position may lie on the route even if the link is not part of the trip section.
					isFit = true;
				} else if (stationSet.contains(link.getInfrastructureElement().getStation())) {
					// A foreign link inside a station of the trip is rejected only if both of its
					// ports have neighbours. A link with an open end is tolerated.
					if ((link.getStartPort().getNeighbour() != null) && (link.getEndPort().getNeighbour() != null)) {
						isFit = false;
						break;
					}
				} else {
					isFit = false;
					break;
				}
			}

			if (isFit) {
				fitRoutes.add(route);
			}
		}

		return fitRoutes;
	}

	/*
	 * Find the fitting start routes and the fitting end routes.
	 */
	private Route findFittingStartOrEndRoute(Collection<Route> routes, RelativePosition position, boolean isBackward) {
		// As in findFittingRoute, a single candidate is returned unchecked.
		if (routes.size() == 1) {
			return routes.iterator().next();
		}

		List<Route> fitRoutes = findfittingRoutesWithLinks(routes, position, isBackward);
		if (fitRoutes.size() == 1) {
			return fitRoutes.get(0);
		}

		// With no fitting route this loop does not run and null is returned. With several, the
		// first one that can reach the position within MAX_SEARCH further hops wins.
		for (Route route : fitRoutes) {
			if (isRecursiveInclude(route, position, isBackward, 0)) {
				return route;
			}
		}

		return null;
	}

	/*
	 * recursive search the start routes and the end routes in order to locate certain position.
	 */
	private boolean isRecursiveInclude(Route route, RelativePosition position, boolean isBackward, int searchCount) {
		// With searchCount starting at 0 and MAX_SEARCH 5, this checks the route plus at most five
		// further levels of routes: backwards through routes ending at the start signal, or
		// forwards through routes starting at the end signal.
		if (route.getPath().include(position)) {

			return true;
		}

		if (searchCount >= MAX_SEARCH) {

			return false;
		}

		if (isBackward) {
			for (Route nextRoute : serviceUtility.getSignallingService()
					.findRoutesByEndSignal(route.getStartSignal())) {
				if (isRecursiveInclude(nextRoute, position, isBackward, searchCount + 1)) {
					return true;
				}
			}
		} else {
			for (Route nextRoute : serviceUtility.getSignallingService()
					.findRoutesByStartSignal(route.getEndSignal())) {
				if (isRecursiveInclude(nextRoute, position, isBackward, searchCount + 1)) {
					return true;
				}
			}
		}

		return false;
	}

	/*
	 * Set partial routes in the full route.
	 */
	private void setPartialRoutes(List<Route> routeSequences) {
		// the routes are shared by the trains of all (parallel) simulations: split each only once
		synchronized (TripPathManager.class) {
		for (Route route : routeSequences) {
			// A route that already has partial routes keeps them, so every route is split only
			// once.
			if (route.getPartialRoutes().size() > 0) continue;
			List<PartialRoute> partialRoutes = new ArrayList<>();
			InfrastructureObject startObj = (InfrastructureObject) route.getStartSignal();
			LinkPath partialRoutePath = LinkPath.create();

			for (int i = 0; i < route.getPath().getEdges().size(); i++) {
				LinkEdge edge = route.getPath().getEdges().get(i);
				Collection<RouteReleasingPoint> rrps = serviceUtility.getSignallingService()
						.findRouteReleasingPointsByElement(edge.getLink().getInfrastructureElement());
				// The TreeMap orders the releasing points by distance. Two points at the same
				// distance keep only the last one put.
				TreeMap<Length, RouteReleasingPoint> rrpMap = new TreeMap<Length, RouteReleasingPoint>();

				if ((rrps != null) && (rrps.size() > 0)) {
					for (RouteReleasingPoint rrp : rrps) {
						RelativePosition pos = rrp.getPosition(edge.getLink());
						if ((pos != null)
								&& (pos.getDistance().getMeter() >= edge.getStartPosition().getDistance().getMeter())
								&& (pos.getDistance().getMeter() <= edge.getEndPosition().getDistance().getMeter())) {
							rrpMap.put(pos.getDistance(), rrp);
						}
					}
				}

				// Example: an edge from 0 to 100 m with releasing points at 30 and 70 m gives
				// partial routes ending at 30 and 70. The rest, 70 to 100 m, starts the next path,
				// and startObj becomes the point at 70.
				if (rrpMap.size() > 0) {
					Length startLength = edge.getStartPosition().getDistance();

					for (Map.Entry<Length, RouteReleasingPoint> entry : rrpMap.entrySet()) {
						LinkEdge newEdge = LinkEdge.create(edge.getLink(), startLength, entry.getKey());
						partialRoutePath.append(newEdge);
						partialRoutes.add(PartialRoute.create(route, startObj, entry.getValue(), partialRoutePath));
						startLength = entry.getKey();
						startObj = entry.getValue();
						partialRoutePath = LinkPath.create();
					}

					// The remainder is appended when there is length left on the edge. If a
					// releasing point sits exactly at the end of the last edge, a zero-length edge
					// is added so that the final partial route still has a path.
					if ((startLength.getMeter() < edge.getEndPosition().getDistance().getMeter())
							|| ((partialRoutePath.getEdges().size() == 0)
									&& (i == (route.getPath().getEdges().size() - 1)))) {
						partialRoutePath.append(
								LinkEdge.create(edge.getLink(), startLength, edge.getEndPosition().getDistance()));
					}
				} else {
					partialRoutePath.append(edge);
				}
			}
			// The last partial route runs from the last releasing point, or from the start signal
			// if there was none, to the route's end signal.
			partialRoutes.add(PartialRoute.create(route, startObj, (InfrastructureObject) route.getEndSignal(),
					partialRoutePath));
			route.setPartialRoutes(partialRoutes);
		}
		}
	}

	/*
	 * The trip section.
	 */
	private TripSection tripSection;
	/*
	 * The service utility of the infrastructure.
	 */
	private IInfrastructureServiceUtility serviceUtility;
	/*
	 * Set collection of the links of the trip section.
	 */
	private HashSet<Link> linkSet = new HashSet<Link>();
	/*
	 * Set collection of the stations of the trip section.
	 */
	private HashSet<Station> stationSet = new HashSet<Station>();
	/*
	 * Flag indicating that the start of the trip section is found when setting routes.
	 */
	private boolean isStartFound = false;
	/*
	 * Flag indicating that the end of the trip section is found when setting routes.
	 */
	private boolean isEndFound = false;
	/*
	 * Maximum number of recursion steps when searching a start or end route.
	 */
	private final int MAX_SEARCH = 5;
}
