/*
 * Parses the RailSys sample variant Demo/v1 into an infrastructure ServiceUtility and checks the
 * network and line names, stations, elements, station routes, block sections with their signals
 * and protection system, route releasing points and operational points. Two further tests write a
 * changed copy of L1.rsl to a temp folder, turning node 107 into switch J behind W1. With that
 * copy they check how two adjacent switches are joined, how a block ending on a switch branch is
 * cut, and that a port pointing to another line stays unconnected. The helpers look up elements by
 * name and main signals by station by scanning the services, so they only find what the parse put
 * into the field util.
 */
package cymenia.parser.railsys7.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.StationRoute;
import cymenia.infrastructure.service.INetworkService;
import cymenia.infrastructure.service.ServiceUtility;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.units.Coordinate;

public class InfrastructureParserTest {

	/**
	 * JUnit creates a new test instance per method, so each test starts with empty services and
	 * only sees what it parses itself.
	 */
	private final ServiceUtility util = new ServiceUtility();

	@Test
	public void parsesTheSampleVariant() {
		// The variant folder is given first; the network name comes from its parent folder name.
		InfrastructureParser parser = InfrastructureParser
				.getInstance(Paths.get("src/test/resources/sample/railsys/Demo/v1"), util);
		parser.parse();
		INetworkService network = util.getNetworkService();

		// network from the folder name, line from the file name, stations by their RSL id
		assertEquals("Demo", parser.getNetwork().getName());
		assertEquals("L1", network.allLines().iterator().next().getName());
		Station a = network.findStationByName("A");
		Station b = network.findStationByName("B");
		assertEquals("Aheim", a.getDescription());
		assertEquals("Bdorf", b.getDescription());

		// A: switch W1, two station tracks and their stubs, the track to its border and the open line; B: two tracks
		Collection<InfrastructureElement> elementsA = util.getInfrastructureElementService().findElementsByStation(a);
		assertEquals(7, elementsA.size());
		// The switch is found as an element with three ports; this depends on W1 being the only
		// three-port element in A.
		InfrastructureElement w1 = elementsA.stream().filter(e -> e.getPorts().size() == 3).findFirst().get();
		// Element names join the node id and the line name, here node 104 of line L1.
		assertEquals("104.L1", w1.getName());
		assertEquals(2, util.getInfrastructureElementService().findElementsByStation(b).size());

		// station routes between the stations, in both directions
		assertEquals(Set.of("1-E", "2-E"), routeNames(network.findStationRoutesByStations(a, null, b)));
		assertEquals(Set.of("E-1", "E-2"), routeNames(network.findStationRoutesByStations(a, b, null)));
		assertEquals(Set.of("W-1"), routeNames(network.findStationRoutesByStations(b, a, null)));
		assertEquals(Set.of("1-W"), routeNames(network.findStationRoutesByStations(b, null, a)));
		// Station route 1-E is 650 m long.
		assertEquals(650.0, network.findStationRouteByName(a, "1-E").getPath().getLength().getMeter(), 1e-6);
		// An unknown route name gives null rather than an exception.
		assertNull(network.findStationRouteByName(a, "9-X"));

		// block sections by start signal: both exits of A lead over W1 to B_E, announced by the distant signal VB
		Collection<Route> fromA_E1 = util.getSignallingService().findRoutesByStartSignal(signal("A_E1", a));
		// Exactly one block section starts at A_E1.
		assertEquals(1, fromA_E1.size());
		Route line = fromA_E1.iterator().next();
		assertEquals("B_E", ((MainSignal) line.getEndSignal()).getName());
		assertEquals("VB", ((AbstractSignal) line.getDistantSignal()).getName());
		assertEquals(ATPSystem.PZB, line.getATPSystem());
		// The block from A_E1 to B_E is 1480 m long.
		assertEquals(1480.0, line.getPath().getLength().getMeter(), 1e-6);
		Route fromA_E2 = util.getSignallingService().findRoutesByStartSignal(signal("A_E2", a)).iterator().next();
		assertTrue(usesElement(line, w1) && usesElement(fromA_E2, w1));
		// The blocks from the entry signal A_W end at the two signals A_F1 and A_F2.
		assertEquals(Set.of("A_F1", "A_F2"), util.getSignallingService().findRoutesByStartSignal(signal("A_W", a))
				.stream().map(r -> ((MainSignal) r.getEndSignal()).getName()).collect(Collectors.toSet()));
		// Nine block sections are read over the whole variant.
		assertEquals(9, util.getSignallingService().findAllRoutes().size());
		// Summed over all elements of A, exactly one route releasing point is found.
		assertEquals(1, elementsA.stream()
				.mapToInt(e -> util.getSignallingService().findRouteReleasingPointsByElement(e).size()).sum());

		// operational points: the stops of the station tracks
		assertEquals(Set.of("1", "2"), util.getOperationalPointService().findOperationalPointsByStation(a).stream()
				.map(op -> op.getTrackId()).collect(Collectors.toSet()));
		// The operational point is found by station and track name.
		assertNotNull(util.getOperationalPointService().findOperationalPointByName(b, "1"));
	}

	/** the sample with switch J (node 107) right behind W1 towards B, its branch to {@code branch} */
	private void parseWithSwitchBehindW1(Path dir, String branch, String... more) throws IOException {
		Path sample = Paths.get("src/test/resources/sample/railsys/Demo/v1/dat/L1.rsl");
		// The node line is replaced with a switch whose start, main end and branch end are 108,
		// 104 and the branch node. The search text must match the sample's spacing exactly, or
		// replace changes nothing and the parse runs on the plain sample.
		String rsl = Files.readString(sample).replace("<node          nodeID=\"107\" xNet=\"610\"  yNet=\"0\"/>",
				"<switch nodeID=\"107\" xNet=\"610\" yNet=\"0\" start=\"108\" endOfMainTrack=\"104\" endOfBranchTrack=\""
						+ branch + "\"/>");
		// more is read in pairs, an anchor and the text appended directly after it, so it must
		// hold an even count of strings or more[i + 1] runs past the end.
		for (int i = 0; i < more.length; i += 2) {
			rsl = rsl.replace(more[i], more[i] + more[i + 1]);
		}
		// The copy keeps the Demo/v1 layout, so the network is still named after the Demo folder.
		Path variant = dir.resolve("Demo/v1");
		Files.createDirectories(variant.resolve("dat"));
		Files.writeString(variant.resolve("dat/L1.rsl"), rsl);
		// Results go into the shared field util, where element and signal lookups find them.
		InfrastructureParser.getInstance(variant, util).parse();
	}

	private InfrastructureElement element(String name) {
		// Matches the exact name; get throws when nothing matches, so a missing element fails the
		// test.
		return util.getInfrastructureElementService().findElements().stream()
				.filter(e -> name.equals(e.getName())).findFirst().get();
	}

	@Test
	public void joinsTwoSwitchesAndEndsABlockOnASwitch(@TempDir Path dir) throws IOException {
		// J's branch: a stub to node 150 with a signal for trains coming from J; a block from A_W to it
		parseWithSwitchBehindW1(dir, "150", "<nodes>",
				"<signal nodeID=\"150\" xNet=\"630\" yNet=\"10\" name=\"S150\" type=\"mainSignal\" referenceNode=\"107\"/>",
				"<links>", "<link source=\"107\" target=\"150\" length=\"20\" vmax=\"40\" vmaxr=\"40\"/>",
				"<blockSections>", "<blockSection nodes=\"108 107 150\" signallingSystem=\"pzb\"/>");
		InfrastructureElement w1 = element("104.L1");
		InfrastructureElement j = element("107.L1");

		// the two switches meet halfway between their centres (600 and 610), each link to the other halved
		assertSame(j.findPort(2), w1.findPort(1).getNeighbour());
		// Halfway between the centres at x 600 and x 610 is x 605.
		assertEquals(Coordinate.fromXY(605, 0), w1.findPort(1).getCoordinate());
		assertEquals(Coordinate.fromXY(605, 0), j.findPort(2).getCoordinate());
		// W1's own 10 m plus half of the 10 m between the two centres gives 15 m.
		assertEquals(10.0 + 5.0, w1.findLink(2, 1).getTotalLength().getMeter(), 1e-6);
		Station a = util.getNetworkService().findStationByName("A");
		// Joining the switches leaves station route 1-E at its 650 m.
		assertEquals(650.0, util.getNetworkService().findStationRouteByName(a, "1-E").getPath().getLength().getMeter(), 1e-6);

		// the block from A_W ends at S150, at the end of J's branch link
		Route toS150 = util.getSignallingService().findRoutesByStartSignal(signal("A_W", a)).stream()
				.filter(r -> "S150".equals(((MainSignal) r.getEndSignal()).getName())).findFirst().get();
		// The last edge of the block path is the one that must lie on J's branch link.
		LinkEdge last = toS150.getPath().getEdges().get(toS150.getPath().getEdges().size() - 1);
		assertSame(j.findLink(1, 3), last.getLink());
		// The end length and the whole path length both come to 40 + 20 = 60 m.
		assertEquals(40.0 + 20.0, last.getEndLength().getMeter(), 1e-6);
		assertEquals(40.0 + 20.0, toS150.getPath().getLength().getMeter(), 1e-6);
	}

	@Test
	public void readsASwitchWithAPortOnAnotherLine(@TempDir Path dir) throws IOException {
		// J's branch leads to node 900 of line L2, which is not part of the variant
		parseWithSwitchBehindW1(dir, "900.L2");
		InfrastructureElement j = element("107.L1");
		// J is still joined to W1 as in the other test.
		assertSame(j.findPort(2), element("104.L1").findPort(1).getNeighbour());
		// Node 900.L2 is not in the parsed variant, so port 3 has no neighbour instead of failing
		// the parse.
		assertNull(j.findPort(3).getNeighbour());
		// The route count stays at the nine of the unchanged sample.
		assertEquals(9, util.getSignallingService().findAllRoutes().size());
	}

	private Set<String> routeNames(Collection<StationRoute> routes) {
		// The TreeSet compares equal to Set.of by content, so the order of the routes does not
		// matter.
		return routes.stream().map(StationRoute::getName).collect(Collectors.toCollection(TreeSet::new));
	}

	private boolean usesElement(Route route, InfrastructureElement element) {
		// The comparison is by identity, so the route must use the very element object held by the
		// service.
		return route.getPath().getEdges().stream().anyMatch(e -> e.getLink().getInfrastructureElement() == element);
	}

	/**
	 * Scans every element of the station for a main signal with the given name; gives null when
	 * none matches.
	 */
	private MainSignal signal(String name, Station station) {
		for (InfrastructureElement element : util.getInfrastructureElementService().findElementsByStation(station)) {
			for (MainSignal signal : util.getSignallingService().findMainSignalsByElement(element)) {
				if (name.equals(signal.getName())) {
					return signal;
				}
			}
		}
		return null;
	}
}
