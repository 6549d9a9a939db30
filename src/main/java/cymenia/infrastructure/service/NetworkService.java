/*
 * Holds networks, stations, lines, station borders, station routes and aggregated station routes
 * in memory, each in maps keyed by the id of its owning network or station. Every store method
 * assigns an id from ServiceUtility when the object has none and files it under its owner.
 * removeStation, removeLine and the network cascade report removals through
 * serviceUtility.onRemove. Storing a station route also merges it into an aggregated route for
 * that station, and findNextAggregatedStationRoutes chains those aggregates by destination
 * station. findEdgesByStation cuts a station's element links into edges at its borders.
 */
package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.mesoscopic.RouteNode;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.path.dto.AggregatedStationRoute;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.StationRoute;

public class NetworkService implements INetworkService {

	NetworkService(ServiceUtility serviceUtility) {
		this.serviceUtility = serviceUtility;
	}

	@Override
	public Collection<Network> allNetworks() {
		return Collections.unmodifiableCollection(networkMap.values());
	}

	@Override
	public Collection<Station> allStations() {
		// Builds a new list from every network's stations, so the result is a snapshot the caller
		// may change.
		ArrayList<Station> stations = new ArrayList<Station>();

		for (Map<Integer, Station> entries : stationMap.values()) {
			stations.addAll(entries.values());
		}

		return stations;
	}

	@Override
	public Collection<Line> allLines() {
		ArrayList<Line> lines = new ArrayList<Line>();

		for (Map<Integer, Line> entries : lineMap.values()) {
			lines.addAll(entries.values());
		}

		return lines;
	}

	@Override
	public Network storeNetwork(Network inNetwork) {
		if (inNetwork.getId() == null) {
			inNetwork.setPersistedId(serviceUtility.generateId());
		}
		// Re-storing a network with an existing id replaces it but keeps its station and line
		// maps; creating them here lets findStationsByNetwork and findLinesByNetwork return a live
		// view before anything is added.
		networkMap.put(inNetwork.getId(), inNetwork);
		if (!stationMap.containsKey(inNetwork.getId())) {
			stationMap.put(inNetwork.getId(), new HashMap<Integer, Station>());
		}
		if (!lineMap.containsKey(inNetwork.getId())) {
			lineMap.put(inNetwork.getId(), new HashMap<Integer, Line>());
		}
		return inNetwork;
	}

	@Override
	public void removeNetwork(Network network) {
		networkMap.remove(network.getId());
		cascadeDelete(network);
	}

	private void cascadeDelete(Network network) {
		Map<Integer, Station> stations = stationMap.get(network.getId());
		if (stations != null) {
			for (Station station : stations.values()) {
				// The two-argument remove drops the name entry only while it still points to this
				// station, so another station that later took the same name keeps its lookup.
				stationNameMap.remove(station.getName(), station);
				serviceUtility.onRemove(station);
			}
		}
		stationMap.remove(network.getId());

		Map<Integer, Line> lines = lineMap.get(network.getId());
		if (lines != null) {
			for (Line line : lines.values()) {
				serviceUtility.onRemove(line);
			}
		}
		lineMap.remove(network.getId());
	}

	@Override
	public Station storeStation(Station inStation) {
		if (inStation.getId() == null) {
			inStation.setPersistedId(serviceUtility.generateId());
		}

		Integer networkId = inStation.getNetwork().getId();
		Map<Integer, Station> stations = stationMap.get(networkId);
		if (stations == null) {
			stations = new HashMap<Integer, Station>();
			stationMap.put(networkId, stations);
		}

		// who handle the old name?
		stations.put(inStation.getId(), inStation);
		// The name index spans all networks, so a station with the same name in another network
		// replaces this entry.
		stationNameMap.put(inStation.getName(), inStation);
		return inStation;
	}

	@Override
	public void removeStation(Station station) {
		Map<Integer, Station> stations = stationMap.get(station.getNetwork().getId());
		if (stations != null) {
			stations.remove(station.getId());
		}
		// Removes the name entry by key alone, whichever station it maps to at the moment.
		if (stationNameMap.containsKey(station.getName())) {
			stationNameMap.remove(station.getName());
		}
		serviceUtility.onRemove(station);
	}

	@Override
	public Line storeLine(Line inLine) {
		if (inLine.getId() == null) {
			inLine.setPersistedId(serviceUtility.generateId());
		}

		Integer networkId = inLine.getNetwork().getId();
		Map<Integer, Line> lines = lineMap.get(networkId);
		if (lines == null) {
			lines = new HashMap<Integer, Line>();
			lineMap.put(networkId, lines);
		}

		lines.put(inLine.getId(), inLine);
		return inLine;
	}

	@Override
	public void removeLine(Line line) {
		Map<Integer, Line> lines = lineMap.get(line.getNetwork().getId());
		if (lines != null) {
			lines.remove(line.getId());
		}
		serviceUtility.onRemove(line);
	}

	@Override
	public Station findStationByName(String stationName) {
		// A null name returns null without a lookup, even though HashMap would accept a null key
		// from storeStation.
		if (stationName == null) {
			return null;
		}
		return stationNameMap.get(stationName);
	}

	@Override
	public Collection<Station> findStationsByNetwork(Network network) {
		Map<Integer, Station> stations = stationMap.get(network.getId());
		if (stations != null) {
			return Collections.unmodifiableCollection(stations.values());

		} else {
			return new ArrayList<Station>();
		}
	}

	@Override
	public Collection<Line> findLinesByNetwork(Network network) {
		Map<Integer, Line> lines = lineMap.get(network.getId());
		if (lines != null) {
			return Collections.unmodifiableCollection(lines.values());

		} else {
			return new ArrayList<Line>();
		}
	}

	@Override
	public StationBorder storeStationBorder(StationBorder stationBorder) {
		if (stationBorder.getId() == null) {
			stationBorder.setPersistedId(serviceUtility.generateId());
		}

		// Borders are filed under the station of the element they sit on.
		Station station = stationBorder.getElement().getStation();
		Map<Integer, StationBorder> stationBorders = stationBorderMap.get(station.getId());
		if (stationBorders == null) {
			stationBorders = new HashMap<Integer, StationBorder>();
			stationBorderMap.put(station.getId(), stationBorders);
		}

		stationBorders.put(stationBorder.getId(), stationBorder);
		return stationBorder;
	}

	@Override
	public void removeStationBorder(StationBorder stationBorder) {
		// Looks up by the border's own station and, unlike the other remove methods, reports
		// nothing through onRemove.
		Map<Integer, StationBorder> stationBorders = stationBorderMap.get(stationBorder.getStation().getId());
		if (stationBorders != null) {
			if (stationBorders.containsKey(stationBorder.getId())) {
				stationBorders.remove(stationBorder.getId());
			}
		}
	}

	@Override
	public StationRoute storeStationRoute(StationRoute stationRoute) {
		if (stationRoute.getId() == null) {
			stationRoute.setPersistedId(serviceUtility.generateId());
		}

		Integer stationId = stationRoute.getStation().getId();
		Map<String, StationRoute> routes = stationRouteMap.get(stationId);
		if (routes == null) {
			routes = new HashMap<String, StationRoute>();
			stationRouteMap.put(stationId, routes);
		}

		// Routes are keyed by name within a station, so a later route with the same name replaces
		// the earlier one in name lookups, while storeAggregatedStationRoute still adds it to an
		// aggregate.
		routes.put(stationRoute.getName(), stationRoute);
		storeAggregatedStationRoute(stationRoute);

		return stationRoute;
	}

	private void storeAggregatedStationRoute(StationRoute stationRoute) {
		AggregatedStationRoute ar = AggregatedStationRoute.create(stationRoute);

		Set<AggregatedStationRoute> routeSet = aggregatedStationRouteMap.get(stationRoute.getStation().getId());
		if (routeSet == null) {
			routeSet = new HashSet<AggregatedStationRoute>();
			aggregatedStationRouteMap.put(stationRoute.getStation().getId(), routeSet);
		}

		boolean isContains = false;
		// A HashSet cannot hand back its stored equal element, so the set is scanned to reach the
		// existing aggregate and append the route to its list; the new candidate is then
		// discarded.
		for (AggregatedStationRoute r : routeSet) {
			if (r.equals(ar)) {
				r.getStationRoutes().add(stationRoute);
				isContains = true;
				break;
			}
		}

		if (!isContains) {
			// An id is generated only for a candidate that is actually kept, so merged duplicates
			// consume no ids.
			if (ar.getId() == null) {
				// generate id for AggregatedStationRoute
				ar.setPersistedId(serviceUtility.generateId());
			}

			routeSet.add(ar);
		}
	}

	@Override
	public StationRoute findStationRouteByName(Station station, String routeName) {
		Map<String, StationRoute> routes = stationRouteMap.get(station.getId());
		if (routes != null) {
			return routes.get(routeName);
		}

		return null;
	}

	@Override
	public Collection<StationRoute> findStationRoutesByStations(Station station, Station from, Station to) {
		Map<String, StationRoute> routesMap = stationRouteMap.getOrDefault(station.getId(), Collections.emptyMap());
		ArrayList<StationRoute> routes = new ArrayList<StationRoute>();
		for (StationRoute route : routesMap.values()) {
			// A null from or to disables that filter; a given one keeps only routes whose found
			// station equals it, and routes without such a station are skipped. Example: from A
			// with to null returns every route starting at A, whatever its end.
			if (from != null) {
				Station fromStation = route.findFromStation();
				if (fromStation == null || !fromStation.equals(from)) {
					continue;
				}
			}

			if (to != null) {
				Station toStation = route.findToStation();
				if (toStation == null || !toStation.equals(to)) {
					continue;
				}
			}

			routes.add(route);
		}
		return routes;

	}

	@Override
	public List<LinkEdge> findEdgesByStation(Station station, Collection<InfrastructureElement> elements) {
		List<LinkEdge> edges = new ArrayList<LinkEdge>();
		Collection<StationBorder> borders = findStationBordersByStation(station);

		HashMap<Link, StationBorder> borderMap = new HashMap<Link, StationBorder>();

		for (StationBorder border : borders) {
			// Each border is keyed by the link of its first position, so a second border whose
			// first position is on the same link replaces the first one here.
			borderMap.put(border.getPositions().get(0).getLink(), border);
		}

		// Both directions of a link are marked once handled, so each physical link yields exactly
		// one edge and its reverse even if the link or its reverse turns up again under another
		// element.
		HashSet<Link> processedLink = new HashSet<Link>();
		for (InfrastructureElement element : elements) {
			for (Link link : element.getLinks()) {
				if (processedLink.contains(link)) {
					continue;
				}
				// When only one direction carries a border, this makes link the bordered
				// direction; with borders on both or neither it stays as given.
				if (!borderMap.containsKey(link) && borderMap.containsKey(link.getReverse())) {
					link = link.getReverse(); // the border is on the reverse link
				}
				if (!borderMap.containsKey(link)) { // no border on the link: whole link
					LinkEdge edge = LinkEdge.create(link);
					edges.add(edge);
					edges.add(edge.getReverse());

				} else if (!borderMap.containsKey(link.getReverse())) { // border in this direction only
					// The edge is cut at this border's distance on the link through createToEnd.
					LinkEdge edge = LinkEdge.createToEnd(link, borderMap.get(link).getPosition(link).getDistance());

					edges.add(edge);
					edges.add(edge.getReverse());

				} else { // borders in both directions
					// The start is the reverse border's position turned into this link's direction
					// and the end is this border's distance, giving the stretch between the two
					// borders.
					LinkEdge edge = LinkEdge.create(link,
							borderMap.get(link.getReverse()).getPosition(link.getReverse()).getReverse().getDistance(),
							borderMap.get(link).getPosition(link).getDistance());

					edges.add(edge);
					edges.add(edge.getReverse());
				}

				processedLink.add(link);
				processedLink.add(link.getReverse());
			}
		}

		return edges;
	}

	@Override
	public List<AggregatedStationRoute> findAggregatedStationRoutes(Station station) {
		ArrayList<AggregatedStationRoute> routes = new ArrayList<AggregatedStationRoute>();
		// Copies the station's aggregate set into a new list, so its order follows HashSet
		// iteration and is not fixed.
		Set<AggregatedStationRoute> toRoutes = aggregatedStationRouteMap.get(station.getId());
		if (toRoutes != null) {
			routes.addAll(toRoutes);
		}
		return routes;
	}

	@Override
	public List<AggregatedStationRoute> findNextAggregatedStationRoutes(AggregatedStationRoute route) {
		List<AggregatedStationRoute> routes = new ArrayList<AggregatedStationRoute>();
		Station toStation = route.findToStation();
		if (toStation != null) {
			// Candidates are the aggregates stored at the route's destination station, and
			// isConnectTo decides which of them follow this route; a route without a destination
			// station gets an empty list.
			Set<AggregatedStationRoute> toRoutes = aggregatedStationRouteMap.getOrDefault(toStation.getId(), Collections.emptySet());
			for (AggregatedStationRoute toRoute : toRoutes) {
				if (route.isConnectTo(toRoute)) {
					routes.add(toRoute);
				}
			}
		} else {
			return routes;
		}
		return routes;
	}

	@Override
	public Collection<StationBorder> findStationBordersByStation(Station station) {
		Map<Integer, StationBorder> stationBorders = stationBorderMap.get(station.getId());
		if (stationBorders != null) {
			return Collections.unmodifiableCollection(stationBorders.values());
		} else {
			return new ArrayList<StationBorder>();
		}

	}

	@Override
	public Collection<RouteNode> createRouteNodes(Collection<InfrastructureElement> elements) {
		List<RouteNode> routeNodes = new ArrayList<RouteNode>();
		for (InfrastructureElement element : elements) {
			List<InfrastructureElement> elementList = new ArrayList<InfrastructureElement>();
			elementList.add(element);
			// Each element becomes its own single-element RouteNode with a fresh id; the nodes are
			// returned but not kept in this service, so every call produces new ids.
			RouteNode routeNode = new RouteNode(elementList);
			routeNode.setPersistedId(serviceUtility.generateId());
			routeNodes.add(routeNode);
		}

		return routeNodes;
	}

	private ServiceUtility serviceUtility;

	private Map<Integer, Network> networkMap = new HashMap<Integer, Network>();
	private Map<Integer, Map<Integer, Station>> stationMap = new HashMap<Integer, Map<Integer, Station>>();
	/**
	 * Name index across all networks, kept in step by storeStation, removeStation and
	 * cascadeDelete.
	 */
	private Map<String, Station> stationNameMap = new HashMap<String, Station>();
	private Map<Integer, Map<Integer, Line>> lineMap = new HashMap<Integer, Map<Integer, Line>>();
	private Map<Integer, Map<String, StationRoute>> stationRouteMap = new HashMap<Integer, Map<String, StationRoute>>();
	/**
	 * One set per station of aggregates compared by equals; each aggregate holds the station
	 * routes merged into it.
	 */
	private Map<Integer, Set<AggregatedStationRoute>> aggregatedStationRouteMap = new HashMap<Integer, Set<AggregatedStationRoute>>();
	private Map<Integer, Map<Integer, StationBorder>> stationBorderMap = new HashMap<Integer, Map<Integer, StationBorder>>();
}
