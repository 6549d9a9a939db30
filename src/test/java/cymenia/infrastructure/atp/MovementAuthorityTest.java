/*
 * Follows one movement authority over two joined tracks, a (100 m) and b (200 m), as it is
 * extended onto b and then loses its first path. Positions are pairs of a link and an offset, and
 * lengths are compared in metres to within 1e-9.
 */
package cymenia.infrastructure.atp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class MovementAuthorityTest {

	@Test
	public void authorityGrowsWithGrantsAndShrinksWithReleases() {
		Station station = Network.createNetwork(null, "N").createStation(null, "A", "Aheim", null);
		Link a = track(station, 100).findLink(1, 2);
		Link b = track(station, 200).findLink(1, 2);
		// Joins port 2 of a to the start port of b so a path can run from a into b.
		a.getInfrastructureElement().setNeighbour(2, b.getStartPort());

		LinkPath first = path(LinkEdge.create(a, m(20), m(100)));
		MovementAuthority ma = MovementAuthority.create(Time.getInstance(8, 0, 0), Time.getInstance(8, 0, 5), first);
		// The first authority ends at 100 m on a, so a head 100 m ahead of 50 m on a lies beyond
		// it and gives null.
		assertNull(ma.getForwardHeadPosition(pos(a, 50), m(100)));

		ma.extend(path(LinkEdge.createToEnd(b, m(150))), Time.getInstance(8, 1, 0));
		assertEquals(Time.getInstance(8, 1, 0), ma.getLastGrantTime());
		// The first path covers 20 to 100 m of a, which is 80 m, and the extension covers 0 to 150
		// m of b, so 80 + 150 = 230.
		assertEquals(230, ma.getMAPath().getLength().getMeter(), 1e-9);
		assertEquals(pos(b, 150), ma.getEndPosition());
		assertEquals(pos(b, 50), ma.getForwardHeadPosition(pos(a, 50), m(100)));
		assertEquals(130, ma.findFirstDistance(pos(b, 50), null).getMeter(), 1e-9);

		// the released route behind the train leaves the authority
		ma.discardPath(first);
		// With the first path gone, the authority starts where that path ended, at 100 m on a, and
		// keeps b's 150 m.
		assertEquals(pos(a, 100), ma.getMAPath().getStartPosition());
		assertEquals(150, ma.getMAPath().getLength().getMeter(), 1e-9);
		assertEquals(100, ma.getPartialPath(pos(b, 50)).getLength().getMeter(), 1e-9);
		// The discarded path keeps its own 80 m.
		assertEquals(80, first.getLength().getMeter(), 1e-9);
	}

	private static InfrastructureElement track(Station station, double meter) {
		InfrastructureElement track = InfrastructureElement.createElement(1, null, null, null, station);
		for (Link link : track.getLinks()) {
			link.addGeometry(new SimpleGeometry(m(meter), 0, 0, Velocity.fromKilometerPerHour(80)));
		}
		return track;
	}

	private static LinkPath path(LinkEdge edge) {
		return LinkPath.create(new ArrayList<>(List.of(edge)));
	}

	private static RelativePosition pos(Link link, double meter) {
		return RelativePosition.create(link, m(meter));
	}

	private static Length m(double meter) {
		return Length.fromMeter(meter);
	}
}
