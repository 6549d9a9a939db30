package cymenia.infrastructure.signalling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.object.dto.Stop;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.IDistantSignal;
import cymenia.infrastructure.signalling.dto.IMainSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.infrastructure.signalling.dto.OperationalPointMainSignal;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class SignallingObjectTest {

	@Test
	public void signalsFaceTheirDirectionWhileStopsAndBordersServeBoth() {
		Station station = Network.createNetwork(null, "N").createStation(null, "A", "Aheim", null);
		InfrastructureElement track = InfrastructureElement.createElement(1, null, null, "101 - 108", station);
		for (Link link : track.getLinks()) {
			link.addGeometry(new SimpleGeometry(Length.fromMeter(400), 0, 0, Velocity.fromKilometerPerHour(80)));
		}
		Link east = track.findLink(1, 2);
		Link west = track.findLink(2, 1);

		AbstractSignal main = AbstractSignal.createSignal(null, RelativePosition.create(east, Length.fromMeter(100)), 1);
		assertTrue(main instanceof MainSignal && main instanceof IMainSignal);
		assertTrue(AbstractSignal.createSignal(null, List.of(RelativePosition.create(east, Length.fromMeter(50))), 2) instanceof IDistantSignal);
		AbstractSignal shunting = AbstractSignal.createSignal(null, List.of(RelativePosition.create(east, Length.fromMeter(50))), 4);
		assertTrue(shunting instanceof ISignal && !(shunting instanceof IMainSignal));
		assertFalse(AbstractSignal.createSignal(null, List.of(RelativePosition.create(east, Length.fromMeter(50))), 0) instanceof ISignal);
		assertSame(track, main.getElement());
		assertEquals(100, main.getPosition(east).getDistance().getMeter(), 1e-9);
		assertNull(main.getPosition(west));

		// a train running west stops at the same stop 100 m before the track end
		Stop stop = Stop.createStop(null, "1", List.of(RelativePosition.create(east, Length.fromMeter(300))));
		assertEquals("1", stop.getName());
		assertEquals(RelativePosition.create(west, Length.fromMeter(100)), stop.getPosition(west));
		StationBorder border = StationBorder.createStationBorder(null, station, RelativePosition.create(east, Length.fromMeter(380)));
		assertEquals(20, border.getPosition(west).getDistance().getMeter(), 1e-9);
		assertSame(station, border.getStation());

		OperationalPointMainSignal opSignal = new OperationalPointMainSignal(null, "2", RelativePosition.create(west, Length.fromMeter(10)));
		assertTrue(opSignal instanceof IOperationalPoint && opSignal instanceof IMainSignal);
		assertEquals("2", opSignal.getTrackId());
		assertNull(opSignal.getPosition(east));
	}
}
