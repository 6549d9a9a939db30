/*
 * Builds two stations joined by five stored elements and four stored station borders before each
 * test, then checks the path layer on them. It covers overlaps of edges and paths, splitting where
 * the speed limit changes, routes between stations, empty lookups, and route and shortest-path
 * searches. Everything is stored in one ServiceUtility, so the network and element services find
 * it. An edge made with createFromStart runs from an offset to the link's end, and one made with
 * createToEnd runs from the link's start to an offset, as the lengths below show.
 */
package cymenia.infrastructure.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.path.dto.AggregatedStationRoute;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.path.dto.StationRoute;
import cymenia.infrastructure.service.INetworkService;
import cymenia.infrastructure.service.ServiceUtility;
import cymenia.infrastructure.utilities.GraphObject;
import cymenia.infrastructure.utilities.NetworkPathSearcher;
import cymenia.infrastructure.utilities.RouteSearcher;
import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * Station A: track a1 (100 m) - switch w (1-2 main to a3, 1-3 branch to the
 * dead end a2) - track a3 (200 m: 120 m at 80 km/h, then 80 m at 60 km/h);
 * station B: track b (100 m) after a3.
 */
public class InfrastructurePathTest {
	/**
	 * Made anew for each test, so a test sees only the network that buildNetwork stores.
	 */
	private ServiceUtility util;
	private Station stationA, stationB;
	private InfrastructureElement a1, w, a2, a3, b;
	private StationBorder westA, eastA, westB, eastB;

	@BeforeEach
	public void buildNetwork() {
		util = new ServiceUtility();
		Network network = util.getNetworkService().storeNetwork(Network.createNetwork(null, "N"));
		stationA = util.getNetworkService().storeStation(network.createStation(null, "A", "Aheim", Coordinate.fromXY(0, 0)));
		stationB = util.getNetworkService().storeStation(network.createStation(null, "B", "Bdorf", Coordinate.fromXY(400, 0)));

		// Elements run west to east along x: a1 from 0 to 100, w from 100 to 120, a3 from 120 to
		// 320 and b from 320 to 420, with a2 at y 10 off the branch.
		a1 = element(1, "a1", stationA, 100, 0, 0, 100, 0);
		w = element(2, "w", stationA, 20, 100, 0, 120, 0);
		a2 = element(1, "a2", stationA, 50, 120, 10, 170, 10);
		a3 = element(1, "a3", stationA, 200, 120, 0, 320, 0);
		b = element(1, "b", stationB, 100, 320, 0, 420, 0);
		// a3's single 200 m geometry is replaced in each direction: eastward 120 m at 80 km/h,
		// then 80 m at 60 km/h, and westward the same pieces in reverse order.
		a3.findLink(1, 2).setGeometries(new ArrayList<>(List.of(geometry(120, 80), geometry(80, 60))));
		a3.findLink(2, 1).setGeometries(new ArrayList<>(List.of(geometry(80, 60), geometry(120, 80))));
		// The switch's port 2 leads to a3 and port 3 to a2, whose port 2 stays open as a dead end.
		a1.setNeighbour(2, w, 1);
		w.setNeighbour(2, a3, 1);
		w.setNeighbour(3, a2, 1);
		a3.setNeighbour(2, b, 1);

		// westA lies at 90 m on a1 westward, which is 10 m from its west end; eastA lies at 190 m
		// on a3 eastward.
		westA = border(stationA, a1.findLink(2, 1), 90);
		eastA = border(stationA, a3.findLink(1, 2), 190);
		westB = border(stationB, b.findLink(2, 1), 95);
		eastB = border(stationB, b.findLink(1, 2), 90);
	}

	@Test
	public void overlapTypesOfEdgesAndPaths() {
		LinkEdge a1East = LinkEdge.create(a1.findLink(1, 2), m(40), m(80));
		// a1East covers 40 to 80 m; the eastbound edge from 70 to 100 m shares 70 to 80, while the
		// one from 80 to 100 m only touches it at 80 m.
		assertEquals(OverlapType.FOLLOWING, a1East.getOverlapType(LinkEdge.createFromStart(a1.findLink(1, 2), m(70))));
		assertEquals(OverlapType.NONE, a1East.getOverlapType(LinkEdge.createFromStart(a1.findLink(1, 2), m(80))));
		// On the reverse link, 0 to 30 m is 100 down to 70 m eastward and meets a1East head on; 0
		// to 20 m stops at 80 m.
		assertEquals(OverlapType.OPPOSING, a1East.getOverlapType(LinkEdge.createToEnd(a1.findLink(2, 1), m(30))));
		assertEquals(OverlapType.NONE, a1East.getOverlapType(LinkEdge.createToEnd(a1.findLink(2, 1), m(20))));
		// Two edges leaving switch port 1 exit, two entering it merge, and 1 to 2 against 3 to 1
		// cross.
		assertEquals(OverlapType.EXITING, edge(w, 1, 2).getOverlapType(edge(w, 1, 3)));
		assertEquals(OverlapType.MERGING, edge(w, 2, 1).getOverlapType(edge(w, 3, 1)));
		assertEquals(OverlapType.CROSSING, edge(w, 1, 2).getOverlapType(edge(w, 3, 1)));
		assertEquals(OverlapType.NONE, edge(w, 1, 2).getOverlapType(edge(a3, 1, 2)));

		LinkPath toMain = LinkPath.create(new ArrayList<>(List.of(LinkEdge.createFromStart(a1.findLink(1, 2), m(50)), edge(w, 1, 2))));
		LinkPath toBranch = LinkPath.create(new ArrayList<>(List.of(edge(a1, 1, 2), edge(w, 1, 3))));
		LinkPath fromBranch = LinkPath.create(new ArrayList<>(List.of(edge(w, 3, 1), edge(a1, 2, 1))));
		LinkPath fromMain = LinkPath.create(new ArrayList<>(List.of(edge(a3, 2, 1), edge(w, 2, 1), edge(a1, 2, 1))));
		// toMain and toBranch part at the switch, fromMain and fromBranch join there, and toMain
		// and fromMain run over a1 and w in opposite directions.
		assertEquals(OverlapType.EXITING, toMain.getOverlapType(toBranch));
		assertEquals(OverlapType.MERGING, fromMain.getOverlapType(fromBranch));
		assertEquals(OverlapType.OPPOSING, toMain.getOverlapType(fromMain));

		// what a moving-block train may still have of a requested edge
		LinkEdge request = edge(a3, 1, 2);
		// The request is a3's whole 200 m; against an occupied 60 to 120 m, only the 0 to 60 m
		// before it is left.
		assertEquals(LinkEdge.create(a3.findLink(1, 2), m(0), m(60)), request.removeOverlap(LinkEdge.create(a3.findLink(1, 2), m(60), m(120))));
		// The reverse edge from 0 to 50 m is 150 to 200 m eastward, so 0 to 150 m is left.
		assertEquals(LinkEdge.create(a3.findLink(1, 2), m(0), m(150)), request.removeOverlap(LinkEdge.createToEnd(a3.findLink(2, 1), m(50))));
		// An overlap starting at 0 m leaves nothing before it.
		assertNull(request.removeOverlap(LinkEdge.createToEnd(a3.findLink(1, 2), m(10))));
		// Without an overlap, the same edge object comes back.
		assertSame(request, request.removeOverlap(edge(b, 1, 2)));
	}

	@Test
	public void edgesSplitWhereTheGeometryChanges() {
		// The edge from 100 to 150 m crosses the speed change at 120 m, so it splits into 100 to
		// 120 m and 120 to 150 m.
		List<LinkEdge> parts = LinkEdge.create(a3.findLink(1, 2), m(100), m(150)).splitByGeometry();
		assertEquals(List.of(LinkEdge.create(a3.findLink(1, 2), m(100), m(120)), LinkEdge.create(a3.findLink(1, 2), m(120), m(150))), parts);
		assertEquals(80.0, parts.get(0).getMaxVelocityAtEnd().getKilometerPerHour(), 1e-9);
		assertEquals(60.0, parts.get(1).getMaxVelocityAtEnd().getKilometerPerHour(), 1e-9);

		LinkEdge reverse = LinkEdge.create(a3.findLink(1, 2), m(100), m(150)).getReverse();
		assertEquals(LinkEdge.create(a3.findLink(2, 1), m(50), m(100)), reverse);
		// Westward the first 80 m carry 60 km/h, so 50 to 100 m splits at 80 m into 30 m at 60
		// km/h and 20 m at 80 km/h.
		List<LinkEdge> reverseParts = reverse.splitByGeometry();
		assertEquals(2, reverseParts.size());
		assertEquals(30.0, reverseParts.get(0).getLength().getMeter(), 1e-9);
		assertEquals(60.0, reverseParts.get(0).getMaxVelocityAtEnd().getKilometerPerHour(), 1e-9);
		assertEquals(80.0, reverseParts.get(1).getMaxVelocityAtEnd().getKilometerPerHour(), 1e-9);
		assertEquals(List.of(edge(a1, 1, 2)), edge(a1, 1, 2).splitByGeometry());
		// a1's ports lie at x 0 and x 100, so 25 to 75 m maps to x 25 and x 75.
		assertEquals(List.of(Coordinate.fromXY(25, 0), Coordinate.fromXY(75, 0)), LinkEdge.create(a1.findLink(1, 2), m(25), m(75)).getCoordinates());

		// beyond 130 m only the 60 km/h geometry is left
		assertEquals(60.0, a3.findLink(1, 2).getMaxVelocityAfter(m(130)).getKilometerPerHour(), 1e-9);
	}

	@Test
	public void routesAreFoundBetweenStations() {
		INetworkService networkService = util.getNetworkService();
		// W-E runs from westA at 10 m on a1 over w's main to eastA at 190 m on a3, E-W is its
		// mirror, and B's route covers 5 to 90 m of b.
		StationRoute aEast = networkService.storeStationRoute(StationRoute.create(stationA, "W-E", LinkPath.create(new ArrayList<>(List.of(
				LinkEdge.createFromStart(a1.findLink(1, 2), m(10)), edge(w, 1, 2), LinkEdge.createToEnd(a3.findLink(1, 2), m(190))))), westA, eastA));
		StationRoute aWest = networkService.storeStationRoute(StationRoute.create(stationA, "E-W", LinkPath.create(new ArrayList<>(List.of(
				LinkEdge.createFromStart(a3.findLink(2, 1), m(10)), edge(w, 2, 1), LinkEdge.createToEnd(a1.findLink(2, 1), m(90))))), eastA, westA));
		StationRoute bEast = networkService.storeStationRoute(StationRoute.create(stationB, "W-E", LinkPath.create(new ArrayList<>(List.of(
				LinkEdge.create(b.findLink(1, 2), m(5), m(90))))), westB, eastB));
		// aEast leads to B and comes from no station, while the mirrored aWest comes from B and
		// bEast comes from A.
		assertEquals(stationB, aEast.findToStation());
		assertNull(aEast.findFromStation());
		assertEquals(stationB, aWest.findFromStation());
		assertEquals(stationA, bEast.findFromStation());
		assertTrue(aEast.isConnectToRoute(bEast));
		assertFalse(aWest.isConnectToRoute(bEast));
		assertEquals(List.of(aEast), networkService.findStationRoutesByStations(stationA, null, stationB));

		// the station graph as SchedulingEntry builds it
		RouteSearcher stations = new RouteSearcher(networkService.allStations());
		// Only aggregated routes that lead to a station add a relation; A's route leads to B,
		// whose next aggregated route holds just bEast.
		for (Station station : networkService.allStations()) {
			for (AggregatedStationRoute route : networkService.findAggregatedStationRoutes(station)) {
				if (route.findToStation() != null) {
					stations.addRelation(station, route.findToStation());
					assertEquals(List.of(bEast), networkService.findNextAggregatedStationRoutes(route).get(0).getStationRoutes());
				}
			}
		}
		assertEquals(List.of(List.of(stationA, stationB)), stations.getRoutes(stationA, stationB, -1));
		// No relation runs from B to A, so there is no route either.
		assertEquals(List.of(), stations.getRoutes(stationB, stationA, -1));

		// every route, no node twice, at most maxDepth relations
		Station c = Network.createNetwork(null, "N").createStation(null, "C", "C", null);
		// The C to A relation leads back to the start, which no route may visit again; here the
		// longer route comes first.
		RouteSearcher graph = new RouteSearcher(List.of(stationA, stationB, c));
		graph.addRelation(stationA, stationB);
		graph.addRelation(stationB, c);
		graph.addRelation(stationA, c);
		graph.addRelation(c, stationA);
		assertEquals(List.of(List.of(stationA, stationB, c), List.of(stationA, c)), graph.getRoutes(stationA, c));
		assertEquals(List.of(List.of(stationA, c)), graph.getRoutes(stationA, c, 1));
	}

	@Test
	public void lookupsOfStationsWithoutRoutesOrOfARemovedNetworkAreEmpty() {
		INetworkService networkService = util.getNetworkService();
		// A lookup with no matching routes returns an empty list, not null.
		assertEquals(List.of(), networkService.findStationRoutesByStations(stationB, null, null));

		// a route to B while B has no routes yet
		networkService.storeStationRoute(StationRoute.create(stationA, "W-E", LinkPath.create(new ArrayList<>(List.of(
				LinkEdge.createFromStart(a1.findLink(1, 2), m(10)), edge(w, 1, 2), LinkEdge.createToEnd(a3.findLink(1, 2), m(190))))), westA, eastA));
		AggregatedStationRoute toB = networkService.findAggregatedStationRoutes(stationA).get(0);
		assertEquals(stationB, toB.findToStation());
		assertEquals(List.of(), networkService.findNextAggregatedStationRoutes(toB));

		// Both stations belong to the removed network, so neither name is found any more.
		networkService.removeNetwork(stationA.getNetwork());
		assertNull(networkService.findStationByName("A"));
		assertNull(networkService.findStationByName("B"));
	}

	@Test
	public void pathsAreSearchedThroughTheNetwork() {
		// the station route from border to border, as the coremodel parser generates it
		List<LinkEdge> edges = util.getNetworkService().findEdgesByStation(stationA, util.getInfrastructureElementService().findElementsByStation(stationA));
		// The nodes are A's edges as the network service gives them for A's elements, and a
		// relation joins each edge to every edge it directly connects to.
		RouteSearcher searcher = new RouteSearcher(edges);
		for (LinkEdge edge : edges) {
			for (LinkEdge another : edges) {
				if (edge.isDirectConnectedTo(another)) {
					searcher.addRelation(edge, another);
				}
			}
		}
		List<List<GraphObject>> routes = searcher.getRoutes(LinkEdge.createFromStart(a1.findLink(1, 2), m(10)), LinkEdge.createToEnd(a3.findLink(1, 2), m(190)));
		// The branch toward a2 never reaches eastA, so the main line through w is the only route.
		assertEquals(List.of(List.of(LinkEdge.createFromStart(a1.findLink(1, 2), m(10)), edge(w, 1, 2), LinkEdge.createToEnd(a3.findLink(1, 2), m(190)))), routes);

		// the shortest path between two positions, as a trip section joins its station routes
		LinkPath path = NetworkPathSearcher.getInstance(util.getInfrastructureElementService().findElements())
				.searchShortestPath(RelativePosition.create(a1.findLink(1, 2), m(50)), RelativePosition.create(b.findLink(1, 2), m(30)));
		// From 50 m on a1 to 30 m on b the path takes 50 m of a1, 20 m of w, 200 m of a3 and 30 m
		// of b, 300 m in all.
		assertEquals(List.of(a1, w, a3, b), path.getEdges().stream().map(e -> e.getLink().getInfrastructureElement()).toList());
		assertEquals(50 + 20 + 200 + 30, path.getLength().getMeter(), 1e-9);
		// Eastward from a2 there is only its open port 2, so no path reaches b and the search
		// gives null.
		assertNull(NetworkPathSearcher.getInstance(util.getInfrastructureElementService().findElements())
				.searchShortestPath(RelativePosition.create(a2.findLink(1, 2), m(10)), RelativePosition.create(b.findLink(1, 2), m(30))));

		// a braking curve or a train body reaching beyond the path goes on along the unique links
		LinkPath a3Path = LinkPath.create(new ArrayList<>(List.of(edge(a3, 1, 2))));
		// From 150 m on a3, 100 m ahead takes a3's last 50 m and b's first 50 m.
		assertEquals(List.of(LinkEdge.createFromStart(a3.findLink(1, 2), m(150)), LinkEdge.createToEnd(b.findLink(1, 2), m(50))),
				a3Path.getForwardPartialPath(RelativePosition.create(a3.findLink(1, 2), m(150)), m(100)).getEdges());
		// a path ending inside its last link goes on to the end of that link first
		LinkPath a3Part = LinkPath.create(new ArrayList<>(List.of(LinkEdge.createToEnd(a3.findLink(1, 2), m(150)))));
		// 120 m ahead of 100 m on a3 runs past the path's end at 150 m to a3's end at 200 m, then
		// 20 m into b.
		assertEquals(List.of(LinkEdge.create(a3.findLink(1, 2), m(100), m(200)), LinkEdge.createToEnd(b.findLink(1, 2), m(20))),
				a3Part.getForwardPartialPath(RelativePosition.create(a3.findLink(1, 2), m(100)), m(120)).getEdges());
		LinkPath body = LinkPath.create(new ArrayList<>(List.of(LinkEdge.createFromStart(a3.findLink(1, 2), m(50)))))
				.getBackwardPartialPath(RelativePosition.create(a3.findLink(1, 2), m(100)), m(120));
		// 120 m back from 100 m on a3 takes 100 m of a3 and w's 20 m; a3 is split at 50 m, where
		// the given path starts, and the edges are listed in travel order.
		assertEquals(List.of(edge(w, 1, 2), LinkEdge.createToEnd(a3.findLink(1, 2), m(50)), LinkEdge.create(a3.findLink(1, 2), m(50), m(100))), body.getEdges());
	}

	/* Fixture helpers */

	private InfrastructureElement element(int type, String name, Station station, double meter, double x1, double y1, double x2, double y2) {
		// Stored so that lookups by station and the path searcher find the element; each link gets
		// one geometry of the given length at 80 km/h.
		InfrastructureElement element = util.getInfrastructureElementService()
				.storeElement(InfrastructureElement.createElement(type, null, name, name, station));
		for (Link link : element.getLinks()) {
			link.addGeometry(geometry(meter, 80));
		}
		element.findPort(1).setCoordinate(Coordinate.fromXY(x1, y1));
		element.findPort(2).setCoordinate(Coordinate.fromXY(x2, y2));
		// Only the switch has a third port: it lies 10 above port 2, and the centre sits at port
		// 1.
		if (element.getPorts().size() > 2) {
			element.findPort(3).setCoordinate(Coordinate.fromXY(x2, y2 + 10));
			element.setCentreCoordinate(Coordinate.fromXY(x1, y1));
		}
		return element;
	}

	private StationBorder border(Station station, Link link, double meter) {
		StationBorder border = StationBorder.createStationBorder(null, station, RelativePosition.create(link, m(meter)));
		return util.getNetworkService().storeStationBorder(border);
	}

	private static SimpleGeometry geometry(double meter, double kmph) {
		return new SimpleGeometry(m(meter), 0, 0, Velocity.fromKilometerPerHour(kmph));
	}

	/**
	 * An edge over the whole link, from its start port to its end port.
	 */
	private static LinkEdge edge(InfrastructureElement element, int from, int to) {
		return LinkEdge.create(element.findLink(from, to));
	}

	private static Length m(double meter) {
		return Length.fromMeter(meter);
	}
}
