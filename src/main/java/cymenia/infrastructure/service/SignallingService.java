/*
 * Keeps signals, route releasing points and routes in in-memory maps. Signals and route releasing
 * points are filed by infrastructure element id, then by their own id, and get an id from
 * ServiceUtility when stored without one. Each route sits in three indexes at once: by
 * start-and-end signal pair, by start signal id and by end signal id. storeRoute adds to all
 * three, and removeRoute, removeSigal and clearAllRoutes take from all three. cascadeDelete drops
 * the signals of a deleted element, along with their routes, and the releasing-point maps filed
 * under that element.
 */
package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.common.IdObject;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.IDistantSignal;
import cymenia.infrastructure.signalling.dto.IMainSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.infrastructure.signalling.dto.SignalReleasingPoint;

public class SignallingService implements ISignallingService {

	/**
	 * Supplies fresh ids, used only when a signal, route or releasing point arrives without one.
	 */
	private ServiceUtility serviceUtility;
	SignallingService(ServiceUtility serviceUtility) {
		this.serviceUtility = serviceUtility;
	}

	@Override
	public Collection<AbstractSignal> findAbstractSignalsByElement(InfrastructureElement element) {
		// A hit returns a read-only live view of the element's map, so later stores and removals
		// show through it; an element with no signals gets a new empty list that is not tied to
		// this service.
		Map<Integer, AbstractSignal> signals = signalMap.get(element.getId());
		if (signals != null) {
			return Collections.unmodifiableCollection(signals.values());
		}

		return new ArrayList<AbstractSignal>();
	}

	@Override
	public Collection<ISignal> findSignalsByElement(InfrastructureElement element) {
		Collection<AbstractSignal> abstractSignals = findAbstractSignalsByElement(element);

		Collection<ISignal> signals = new ArrayList<ISignal>();
		// Filters the element's signals by runtime type into a new list; order follows the backing
		// HashMap's iteration and is not stable.
		for (AbstractSignal signal : abstractSignals) {
			if (signal instanceof ISignal) {
				signals.add((ISignal) signal);
			}
		}

		return signals;
	}

	@Override
	public Collection<MainSignal> findMainSignalsByElement(InfrastructureElement element) {
		Collection<AbstractSignal> signals = findAbstractSignalsByElement(element);

		Collection<MainSignal> mainSignals = new ArrayList<MainSignal>();
		// Same type filter as findSignalsByElement, keeping only MainSignal instances.
		for (AbstractSignal signal : signals) {
			if (signal instanceof MainSignal) {
				mainSignals.add((MainSignal) signal);
			}
		}

		return mainSignals;
	}

	@Override
	public Collection<IDistantSignal> findDistantSignalsByElement(InfrastructureElement element) {
		Collection<AbstractSignal> signals = findAbstractSignalsByElement(element);

		Collection<IDistantSignal> distantSignals = new ArrayList<IDistantSignal>();
		for (AbstractSignal signal : signals) {
			if (signal instanceof IDistantSignal) {
				distantSignals.add((IDistantSignal) signal);
			}
		}

		return distantSignals;
	}

	@Override
	public Collection<RouteReleasingPoint> findRouteReleasingPointsByElement(InfrastructureElement element) {
		// Same lookup as findAbstractSignalsByElement, but over the points filed by
		// storeRouteReleasingPoint.
		Map<Integer, RouteReleasingPoint> points = routeReleasingPointMap.get(element.getId());
		if (points != null) {
			return Collections.unmodifiableCollection(points.values());
		}

		return new ArrayList<RouteReleasingPoint>();
	}

	@Override
	public AbstractSignal storeSignal(AbstractSignal signal) {
		// An id is set only when absent, so storing a signal again keeps its id and replaces the
		// earlier entry under the same key.
		if (signal.getId() == null) {
			signal.setPersistedId(serviceUtility.generateId());
		}

		InfrastructureElement element = signal.getElement();
		// The per-element map is created on first use; the element id read at this moment decides
		// where the signal is filed.
		Map<Integer, AbstractSignal> signals = signalMap.get(element.getId());
		if (signals == null) {
			signals = new HashMap<Integer, AbstractSignal>();
			signalMap.put(element.getId(), signals);
		}
		signals.put(signal.getId(), signal);

		return signal;
	}

	@Override
	public void removeSigal(AbstractSignal signal) {
		// Removes the signal from its element's map, then unhooks every route that starts or ends
		// at it from all three route indexes.
		Map<Integer, AbstractSignal> signals = signalMap.get(signal.getElement().getId());
		if ((signals != null) && signals.containsKey(signal.getId())) {
			signals.remove(signal.getId());
		}

		Collection<Route> routesStart = this.routeMapFromStart.get(signal.getId());
		Collection<Route> routesEnd = this.routeMapToEnd.get(signal.getId());

		if (routesStart != null) {
			for (Route route : routesStart) {
				// Route ends are cast to MainSignal, so every stored route must have MainSignal
				// start and end signals, or this throws ClassCastException.
				routeMap.remove(new SignalPair(((MainSignal) route.getStartSignal()).getId(),
						((MainSignal) route.getEndSignal()).getId()));
				// A route that starts here is also dropped from the end index of its other end, so
				// findRoutesByEndSignal stops returning it.
				if (routeMapToEnd.containsKey(((MainSignal) route.getEndSignal()).getId())) {
					routeMapToEnd.get(((MainSignal) route.getEndSignal()).getId()).remove(route);
				}
			}

			// Drops the whole start-index entry once its routes are unhooked.
			routeMapFromStart.remove(signal.getId());
		}

		if (routesEnd != null) {
			for (Route route : routesEnd) {
				routeMap.remove(new SignalPair(((MainSignal) route.getStartSignal()).getId(),
						((MainSignal) route.getEndSignal()).getId()));
				// Mirror of the start case: routes that end here leave the start index of their
				// start signal.
				if (routeMapFromStart.containsKey(((MainSignal) route.getStartSignal()).getId())) {
					routeMapFromStart.get(((MainSignal) route.getStartSignal()).getId()).remove(route);
				}
			}

			routeMapToEnd.remove(signal.getId());
		}
	}

	public void removeRoute(Route route) {
		// Unlike removeSigal, this removes only the given route from each index list and leaves
		// any emptied lists in place.
		Collection<Route> routesStart = this.routeMapFromStart.get(((MainSignal) route.getStartSignal()).getId());
		Collection<Route> routesEnd = this.routeMapToEnd.get(((MainSignal) route.getEndSignal()).getId());

		if (routesStart != null) {
			routesStart.remove(route);
		}
		if (routesEnd != null) {
			routesEnd.remove(route);
		}

		SignalPair pair = new SignalPair(((MainSignal) route.getStartSignal()).getId(),
				((MainSignal) route.getEndSignal()).getId());
		// The key matches only entries built by this same service, because SignalPair equality
		// includes the owning instance.
		if (routeMap.containsKey(pair)) {
			routeMap.get(pair).remove(route);
		}
	}

	@Override
	public SignalReleasingPoint storeSignalReleasingPoint(SignalReleasingPoint srp) {
		return null;
	}

	@Override
	public void removeSignalReleasingPoint(SignalReleasingPoint srp) {
	}

	@Override
	public Collection<IDistantSignal> findDistantSignalsByMainSignal(Integer mainSignalId) {
		return null;
	}

	@Override
	public Collection<IMainSignal> findMainSignalsByDistantSignal(Integer distantSignalId) {
		return null;
	}

	@Override
	public RouteReleasingPoint storeRouteReleasingPoint(RouteReleasingPoint point) {
		// Mirrors storeSignal: an id is given only when missing, then the point is filed under its
		// element id and its own id, replacing any entry with that id.
		if (point.getId() == null) {
			point.setPersistedId(serviceUtility.generateId());
		}

		InfrastructureElement element = point.getElement();
		Map<Integer, RouteReleasingPoint> points = routeReleasingPointMap.get(element.getId());
		if (points == null) {
			points = new HashMap<Integer, RouteReleasingPoint>();
			routeReleasingPointMap.put(element.getId(), points);
		}
		points.put(point.getId(), point);

		return point;
	}

	@Override
	public void removeRouteReleasingPoint(RouteReleasingPoint point) {
	}

	void cascadeDelete(InfrastructureElement element) {
		if (signalMap.containsKey(element.getId())) {
			// Copies the values first because removeSigal removes from this same map while the
			// loop runs; iterating the live view would throw ConcurrentModificationException.
			for (AbstractSignal signal : new ArrayList<AbstractSignal>(signalMap.get(element.getId()).values())) {
				removeSigal(signal);
			}
			// Removes the per-element map itself, which the loop has emptied.
			signalMap.remove(element.getId());
		}

		// Releasing points of the element are discarded together with their maps; no route index
		// refers to them.
		if (signalReleasingPointMap.containsKey(element.getId())) {
			signalReleasingPointMap.remove(element.getId());
		}

		if (routeReleasingPointMap.containsKey(element.getId())) {
			routeReleasingPointMap.remove(element.getId());
		}
	}

	@Override
	public Collection<Route> findRoutesBySignalPair(ISignal start, ISignal end) {

		// Signals must implement IdObject; the key is the ordered pair (start id, end id), so a
		// lookup from A to B finds nothing stored from B to A.
		SignalPair key = new SignalPair(((IdObject) start).getId(), ((IdObject) end).getId());
		Collection<Route> routes = routeMap.get(key);

		if (routes != null) {
			// A hit gives a read-only live view of the stored list; a miss gives an empty
			// read-only list.
			return Collections.unmodifiableCollection(routes);
		}

		return Collections.unmodifiableCollection(new ArrayList<Route>());
	}

	@Override
	public Collection<Route> findRoutesByStartSignal(ISignal start) {

		Integer key = ((IdObject) start).getId();
		Collection<Route> routes = routeMapFromStart.get(key);

		if (routes != null) {
			return Collections.unmodifiableCollection(routes);
		}

		return Collections.unmodifiableCollection(new ArrayList<Route>());
	}

	@Override
	public Collection<Route> findRoutesByEndSignal(ISignal end) {

		Integer key = ((IdObject) end).getId();
		Collection<Route> routes = routeMapToEnd.get(key);

		if (routes != null) {
			return Collections.unmodifiableCollection(routes);
		}

		return Collections.unmodifiableCollection(new ArrayList<Route>());
	}

	@Override
	public Collection<Route> findAllRoutes() {
		List<Route> routes = new ArrayList<Route>();
		// Flattens the pair index into a new list, so the result is a snapshot that later stores
		// do not change.
		for (Collection<Route> r : routeMap.values()) {
			routes.addAll(r);
		}

		return Collections.unmodifiableList(routes);
	}

	@Override
	public void clearAllRoutes() {
		// Only the route indexes are cleared; signals and releasing points stay.
		routeMap.clear();
		routeMapFromStart.clear();
		routeMapToEnd.clear();
	}
	
	@Override
	public Route storeRoute(Route route) {

		if (route.getId() == null) {
			route.setPersistedId(serviceUtility.generateId());
		}

		// Start and end signals must implement IdObject; their ids form this key, and the same ids
		// key the start and end indexes below.
		SignalPair key = new SignalPair(((IdObject) route.getStartSignal()).getId(),
				((IdObject) route.getEndSignal()).getId());

		Collection<Route> routes = routeMap.get(key);
		if (routes == null) {
			routes = new ArrayList<Route>();
			routeMap.put(key, routes);
		}

		// The contains checks rely on Route.equals and stop a route that is stored again from
		// being listed twice in any index.
		if (!routes.contains(route)) {
			routes.add(route);
		}

		// Reads the pair's private fields directly, which Java allows because SignalPair is nested
		// in this class.
		routes = routeMapFromStart.get(key.start);
		if (routes == null) {
			routes = new ArrayList<Route>();
			routeMapFromStart.put(key.start, routes);
		}

		if (!routes.contains(route)) {
			routes.add(route);
		}

		routes = routeMapToEnd.get(key.end);
		if (routes == null) {
			routes = new ArrayList<Route>();
			routeMapToEnd.put(key.end, routes);
		}

		if (!routes.contains(route)) {
			routes.add(route);
		}

		return route;
	}

	/**
	 * Ordered pair of start and end signal ids that serves as the routeMap key; its equality and
	 * hash use both ids and the owning SignallingService.
	 */
	class SignalPair {
		private Integer start;
		private Integer end;

		SignalPair(Integer start, Integer end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Example with outer hash h, start 3 and end 7: ((31+h)*31+7)*31+3, wrapping on int
			// overflow; swapping to start 7 and end 3 differs by 120, so order matters. Null ids
			// hash as 0.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((end == null) ? 0 : end.hashCode());
			result = prime * result + ((start == null) ? 0 : start.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SignalPair other = (SignalPair) obj;
			// Pairs from different service instances never compare equal, even when their ids
			// match.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			// A null id matches only another null id.
			if (end == null) {
				if (other.end != null)
					return false;
			} else if (!end.equals(other.end))
				return false;
			if (start == null) {
				if (other.start != null)
					return false;
			} else if (!start.equals(other.start))
				return false;
			return true;
		}

		private SignallingService getOuterType() {
			return SignallingService.this;
		}

	}

	/**
	 * Element id to a map of signal id to signal; storeSignal fills it, and removeSigal and
	 * cascadeDelete empty it.
	 */
	private Map<Integer, Map<Integer, AbstractSignal>> signalMap = new HashMap<Integer, Map<Integer, AbstractSignal>>();
	private Map<Integer, Map<Integer, SignalReleasingPoint>> signalReleasingPointMap = new HashMap<Integer, Map<Integer, SignalReleasingPoint>>();
	private Map<Integer, Map<Integer, RouteReleasingPoint>> routeReleasingPointMap = new HashMap<Integer, Map<Integer, RouteReleasingPoint>>();
	/**
	 * The three route indexes are kept in step: signal pair to routes, start signal id to routes,
	 * and end signal id to routes.
	 */
	private Map<SignalPair, Collection<Route>> routeMap = new HashMap<SignalPair, Collection<Route>>();
	private Map<Integer, Collection<Route>> routeMapFromStart = new HashMap<Integer, Collection<Route>>();
	private Map<Integer, Collection<Route>> routeMapToEnd = new HashMap<Integer, Collection<Route>>();
}
