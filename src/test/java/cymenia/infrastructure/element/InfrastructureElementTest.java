/*
 * Checks how the infrastructure elements of one station are made and joined: the port and link
 * counts of the five element types, which port pairs have links, neighbour joins on both sides,
 * the straight coordinates of a track without a polyline, and the order of signals along a link.
 */
package cymenia.infrastructure.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.DoubleSlip;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.SingleSlip;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.service.ServiceUtility;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class InfrastructureElementTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own network and
	 * station.
	 */
	private final Station station = Network.createNetwork(null, "N").createStation(null, "A", "Aheim", null);

	@Test
	public void eachElementTypeHasItsPortsAndLinksInBothDirections() {
		// type -> {ports, links}; links as the RailSys 7 parser reads the junction ports
		int[][] shapes = { { 2, 2 }, { 3, 4 }, { 4, 4 }, { 4, 6 }, { 4, 8 } };
		for (int type = 1; type <= 5; type++) {
			InfrastructureElement element = InfrastructureElement.createElement(type, null, "e" + type, null, station);
			assertEquals(type, element.getType());
			assertSame(station, element.getStation());
			assertEquals(shapes[type - 1][0], element.getPorts().size());
			assertEquals(shapes[type - 1][1], element.getLinks().size());
			for (Link link : element.getLinks()) {
				assertSame(link, link.getReverse().getReverse());
				assertSame(element, link.getInfrastructureElement());
			}
		}
		assertTrue(InfrastructureElement.createElement(1, null, "t", null, station) instanceof Track);
		InfrastructureElement sw = InfrastructureElement.createElement(2, null, "w", null, station);
		// Links from or to port 1 come in the order of their other port, 2 then 3, and the two
		// branch ports 2 and 3 have no link between them.
		assertEquals(List.of(sw.findLink(1, 2), sw.findLink(1, 3)), sw.getLinksStartFrom(sw.findPort(1)));
		assertEquals(List.of(sw.findLink(2, 1), sw.findLink(3, 1)), sw.getLinksEndTo(sw.findPort(1)));
		assertNull(sw.findLink(2, 3));
		InfrastructureElement crossing = InfrastructureElement.createElement(3, null, "x", null, station);
		assertNull(crossing.findLink(1, 4));
		InfrastructureElement ekw = InfrastructureElement.createElement(4, null, "ekw", null, station);
		// Type 4, a single slip, links 1 to 4 but not 2 to 3, while the double slip of type 5 also
		// links 2 to 3.
		assertTrue(ekw instanceof SingleSlip && ekw.findLink(1, 4) != null && ekw.findLink(2, 3) == null);
		InfrastructureElement dkw = InfrastructureElement.createElement(5, null, "dkw", null, station);
		assertTrue(dkw instanceof DoubleSlip && dkw.findLink(2, 3) != null);
		// Type 0 lies outside the range 1 to 5 and is refused.
		assertThrows(IllegalArgumentException.class, () -> InfrastructureElement.createElement(0, null, "?", null, station));
	}

	@Test
	public void neighboursAreJoinedBothWaysAndAnOpenEndKeepsItsNeighbour() {
		InfrastructureElement sw = InfrastructureElement.createElement(2, null, "w", null, station);
		InfrastructureElement before = InfrastructureElement.createElement(1, null, null, "100 - 103", station);
		InfrastructureElement after = InfrastructureElement.createElement(1, null, null, "105 - 108", station);
		InfrastructureElement line = InfrastructureElement.createElement(1, null, null, "108 - 110", station);

		// This overload takes the neighbour element and one of its port numbers, and the join
		// shows on both ports.
		before.setNeighbour(2, sw, 1);
		assertSame(sw.findPort(1), before.findPort(2).getNeighbour());
		assertSame(before.findPort(2), sw.findPort(1).getNeighbour());

		// as the RailSys 7 track parser joins tracks cut at a station border
		line.setNeighbour(1, after.findPort(2));
		after.setNeighbour(1, sw.findPort(2));
		// Passing null for an open end keeps port 2's earlier neighbour, line's port 1, as the
		// next assertion shows.
		after.setNeighbour(2, null);
		assertSame(line.findPort(1), after.findPort(2).getNeighbour());
		assertSame(after.findPort(1), sw.findPort(2).getNeighbour());
		// Port 3 was never joined, so it has no neighbour.
		assertNull(sw.findPort(3).getNeighbour());

		// a path leaves the switch on the links starting from the neighbour's port
		Link next = sw.findLink(1, 2).getEndPort().getNeighbour().getInfrastructureElement()
				.getLinksStartFrom(sw.findLink(1, 2).getEndPort().getNeighbour()).get(0);
		// The switch's link 1 to 2 ends at port 2, which is joined to after's port 1, and the
		// first link starting there is after's 1 to 2.
		assertSame(after.findLink(1, 2), next);

		// a track without a polyline runs straight between its ports
		after.findPort(1).setCoordinate(Coordinate.fromXY(110, 0));
		after.findPort(2).setCoordinate(Coordinate.fromXY(400, 0));
		// The 2 to 1 link runs from port 2 at x 400 to port 1 at x 110, so its coordinates come in
		// that order.
		assertEquals(List.of(Coordinate.fromXY(400, 0), Coordinate.fromXY(110, 0)), after.findLink(2, 1).getCoordinates());
	}

	@Test
	public void objectsAtTheSamePositionAreAllSortedAlongTheLink() {
		InfrastructureElement track = InfrastructureElement.createElement(1, null, null, "101 - 108", station);
		for (Link link : track.getLinks()) {
			// Each link gets one 400 m geometry, so signals at 100 m and 300 m lie on east.
			link.addGeometry(new SimpleGeometry(Length.fromMeter(400), 0, 0, Velocity.fromKilometerPerHour(80)));
		}
		Link east = track.findLink(1, 2);
		InfrastructureObject far = AbstractSignal.createSignal(null, RelativePosition.create(east, Length.fromMeter(300)), 1);
		InfrastructureObject main = AbstractSignal.createSignal(null, RelativePosition.create(east, Length.fromMeter(100)), 1);
		InfrastructureObject shunting = AbstractSignal.createSignal(null, RelativePosition.create(east, Length.fromMeter(100)), 4);
		// Signals are sorted by offset along east; of the two at 100 m, main (type 1) comes before
		// shunting (type 4).
		assertEquals(List.of(main, shunting, far), List.copyOf(new ServiceUtility().getInfrastructureElementService()
				.sortObjectsByLink(List.of(far, main, shunting), east)));
	}
}
