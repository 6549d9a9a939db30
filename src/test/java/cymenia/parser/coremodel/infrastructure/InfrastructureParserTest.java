/*
 * Parses the CSV sample directory into a fresh ServiceUtility and checks the resulting network:
 * joined elements, link lengths and geometries, signals, borders, generated station routes and
 * signal-to-signal block sections. Tests that change the input first copy the sample into a JUnit
 * temporary directory and edit the copies there. Expected lengths are sums of the pieces a path
 * runs over.
 */
package cymenia.parser.coremodel.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.StationRoute;
import cymenia.infrastructure.service.INetworkService;
import cymenia.infrastructure.service.ServiceUtility;
import cymenia.infrastructure.signalling.dto.Route;

public class InfrastructureParserTest {

	static final String SAMPLE = "src/test/resources/sample/coremodel/infrastructure";

	/**
	 * Finds an element by name among all stored ones; get() throws NoSuchElementException when no
	 * element has that name, which fails the test.
	 */
	static InfrastructureElement element(ServiceUtility util, String name) {
		return util.getInfrastructureElementService().findElements().stream()
				.filter(e -> name.equals(e.getName())).findFirst().get();
	}

	@Test
	public void readsTheSampleNetwork() {
		ServiceUtility util = new ServiceUtility();
		assertTrue(InfrastructureParser.getInstance(util, SAMPLE).parse());
		INetworkService network = util.getNetworkService();
		Station a = network.findStationByName("A");
		Station b = network.findStationByName("B");
		assertEquals("Bdorf", b.getDescription());
		assertEquals(4, util.getInfrastructureElementService().findElementsByStation(a).size());

		// ports with equal coordinates are joined: track 1 - W1 (main), track 2 - W1 (branch), W1 - AB - B1
		InfrastructureElement w1 = element(util, "W1");
		assertSame(element(util, "A1").findPort(1), w1.findPort(2).getNeighbour());
		assertSame(element(util, "A2").findPort(1), w1.findPort(3).getNeighbour());
		assertSame(element(util, "AB").findPort(1), w1.findPort(1).getNeighbour());
		assertSame(element(util, "B1").findPort(1), element(util, "AB").findPort(2).getNeighbour());
		assertNull(element(util, "B1").findPort(2).getNeighbour());

		// lengths from track/junction_link, the geometries.csv rows replace those of their link
		assertEquals(14.0, w1.findLink(3, 1).getTotalLength().getMeter(), 1e-9);
		Link ab = element(util, "AB").findLink(1, 2);
		assertEquals(2, ab.getGeometries().size());
		// AB ends with two geometries and 1380 m in all; the second holds the 120 km/h limit and
		// the 0.002 gradient.
		assertEquals(1380.0, ab.getTotalLength().getMeter(), 1e-9);
		assertEquals(120.0, ab.getGeometries().get(1).getMaxVelocity().getKilometerPerHour(), 1e-9);
		assertEquals(0.002, ab.getGeometries().get(1).getGradient(), 1e-12);

		// signals, operational points (isOP=1), borders
		assertEquals(4, util.getSignallingService().findMainSignalsByElement(element(util, "B1")).size());
		assertEquals(310.0, ((InfrastructureObject) util.getOperationalPointService().findOperationalPointByName(b, "B1"))
				.getPositions().get(0).getDistance().getMeter(), 1e-9);
		assertEquals(3, network.findStationBordersByStation(a).size());
		assertEquals(2, network.findStationBordersByStation(b).size());

		// generated station routes: border to border through an operational point
		StationRoute route = network.findStationRouteByName(a, "A2W-AE_0_OP-A2");
		// 644 m is 540 m on A2, plus the 14 m branch link of W1, plus 90 m on AB, the same pieces
		// the E-2 rows list in readsBlockSectionsAndStationRoutesFromTheirFiles.
		assertEquals(540.0 + 14.0 + 90.0, route.getPath().getLength().getMeter(), 1e-9);
		assertSame(b, route.findToStation());
		assertEquals(2, network.findStationRoutesByStations(a, null, b).size());
		assertEquals(600.0, network.findStationRouteByName(b, "BW-BE_0_OP-B1").getPath().getLength().getMeter(), 1e-9);
		assertNotNull(network.findStationRouteByName(a, "A1W-AE_0_OP-A1"));

		// block sections generated at parse time
		assertEquals(7, util.getSignallingService().findAllRoutes().size());
	}

	@Test
	public void generatesTheSignalToSignalBlockSections() {
		ServiceUtility util = new ServiceUtility();
		InfrastructureParser parser = InfrastructureParser.getInstance(util, SAMPLE);
		parser.parse();
		// Keys are start>end signal names in a TreeMap, so the string below is in key order; a
		// repeated pair would merge to -1.0 and fail the comparison.
		Map<String, Double> blocks = parser.generateBlockSections().stream().collect(Collectors.toMap(
				r -> ((InfrastructureObject) r.getStartSignal()).getName() + ">"
						+ ((InfrastructureObject) r.getEndSignal()).getName(),
				r -> r.getPath().getLength().getMeter(), (x, y) -> -1.0, TreeMap::new));
		// eastbound A_F1>A1>B_E>B1 (and from track 2), westbound B_F1>B_W>A_W; each ends at the next signal
		assertEquals("{A1>B_E=1470.0, A2>B_E=1474.0, A_F1>A1=530.0, A_F2>A2=530.0, B_E>B1=270.0, "
				+ "B_F1>B_W=570.0, B_W>A_W=1400.0}", blocks.toString());
		assertEquals(7, util.getSignallingService().findAllRoutes().size()); // those of parse() were cleared
		// include checks that the end signal lies on the route's path.
		for (Route route : util.getSignallingService().findAllRoutes()) {
			assertTrue(route.getPath().include((InfrastructureObject) route.getEndSignal()));
		}
	}

	static void copySample(Path dir) throws IOException {
		for (File file : new File(SAMPLE).listFiles()) {
			Files.copy(file.toPath(), dir.resolve(file.getName()));
		}
	}

	@Test
	public void generatesABlockSectionIntoEachBranchOfASwitch(@TempDir Path dir) throws IOException {
		copySample(dir);
		// westbound signals on both branches of W1, right behind A_W
		Files.writeString(dir.resolve("signal.csv"), "W1_2;W1;main;1;2;5;0\nW1_3;W1;branch;1;3;5;0\n",
				StandardOpenOption.APPEND);
		ServiceUtility util = new ServiceUtility();
		InfrastructureParser parser = InfrastructureParser.getInstance(util, dir.toString());
		assertTrue(parser.parse());
		// Only sections starting at A_W are kept, keyed by end signal, so toMap throws
		// IllegalStateException if two reach the same signal.
		Map<String, Route> fromA_W = parser.generateBlockSections().stream()
				.filter(r -> "A_W".equals(((InfrastructureObject) r.getStartSignal()).getName()))
				.collect(Collectors.toMap(r -> ((InfrastructureObject) r.getEndSignal()).getName(), r -> r));
		assertEquals(Set.of("W1_2", "W1_3"), fromA_W.keySet());
		for (Route route : fromA_W.values()) {
			assertEquals(2, route.getPath().getEdges().size());
			assertTrue(route.getPath().include((InfrastructureObject) route.getEndSignal()));
			// Both sections run over two edges and are 45 m long, one into each branch.
			assertEquals(45.0, route.getPath().getLength().getMeter(), 1e-9);
		}
	}

	@Test
	public void skipsGeometryRowsOfUnknownElements(@TempDir Path dir) throws IOException {
		copySample(dir);
		// No element is named X9, so parse must still succeed and leave AB at its 1380 m.
		Files.writeString(dir.resolve("geometries.csv"), "X9;1;2;0;90;0;0;80\n", StandardOpenOption.APPEND);
		ServiceUtility util = new ServiceUtility();
		assertTrue(InfrastructureParser.getInstance(util, dir.toString()).parse());
		assertEquals(1380.0, element(util, "AB").findLink(1, 2).getTotalLength().getMeter(), 1e-9);
	}

	@Test
	public void readsBlockSectionsAndStationRoutesFromTheirFiles(@TempDir Path dir) throws IOException {
		// Same copy as copySample; the two files written next replace those of the same name,
		// since writeString truncates by default.
		for (File file : new File(SAMPLE).listFiles()) {
			Files.copy(file.toPath(), dir.resolve(file.getName()));
		}
		Files.writeString(dir.resolve("block_section.csv"), "Start_Signal;End_Signal;Segment;Element;Start_Port;End_Port;Start_Distance;End_Distance\n"
				+ "A2;B_E;1;W1;3;1;0;14\nA2;B_E;0;A2;2;1;550;590\nA2;B_E;2;AB;1;2;0;1380\nA2;B_E;3;B1;1;2;0;40\n");
		Files.writeString(dir.resolve("station_route.csv"), "Id;StartBorder;EndBorder;Station;Element;Start_Port;End_Port;Start_Distance;End_Distance\n"
				+ "E-2;AE;A2W;A;AB;2;1;1290;1380\nE-2;AE;A2W;A;W1;1;3;0;14\nE-2;AE;A2W;A;A2;1;2;0;540\nW-E;BW;BE;B;B1;1;2;10;610\n");
		ServiceUtility util = new ServiceUtility();
		assertTrue(InfrastructureParser.getInstance(util, dir.toString()).parse());

		// the files replace the generated ones; segments are joined in their order
		Route block = util.getSignallingService().findAllRoutes().iterator().next();
		assertEquals(1, util.getSignallingService().findAllRoutes().size());
		assertEquals("A2>B_E", ((InfrastructureObject) block.getStartSignal()).getName() + ">"
				+ ((InfrastructureObject) block.getEndSignal()).getName());
		assertEquals(1474.0, block.getPath().getLength().getMeter(), 1e-9);
		Station a = util.getNetworkService().findStationByName("A");
		StationRoute route = util.getNetworkService().findStationRouteByName(a, "E-2");
		assertEquals("A2W", route.getEnd().getName());
		assertEquals(644.0, route.getPath().getLength().getMeter(), 1e-9);
		// The generated name is absent, so station A holds only the routes from the file.
		assertNull(util.getNetworkService().findStationRouteByName(a, "A2W-AE_0_OP-A2"));
		assertNotNull(util.getNetworkService().findStationRouteByName(util.getNetworkService().findStationByName("B"), "W-E"));
	}
}
