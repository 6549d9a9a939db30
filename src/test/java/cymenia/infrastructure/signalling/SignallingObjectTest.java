/*
 * Builds a one-station network by hand, with a single track of two 400 m links, and runs two
 * tests. The first checks how signalling objects created from a link and a distance report their
 * position for each running direction. The second stores everything through a fresh ServiceUtility
 * and checks that dependent routes, signals and route releasing points are gone after something
 * they hang on is removed. A removal made through one service is checked through the lookups of
 * another.
 */
package cymenia.infrastructure.signalling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.MeasurementPoint;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.object.dto.Stop;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.ISignallingService;
import cymenia.infrastructure.service.ServiceUtility;
import cymenia.infrastructure.service.SignallingService;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.IDistantSignal;
import cymenia.infrastructure.signalling.dto.IMainSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.infrastructure.signalling.dto.OperationalPointMainSignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class SignallingObjectTest {

	@Test
	public void signalsFaceTheirDirectionWhileStopsAndBordersServeBoth() {
		Station station = Network.createNetwork(null, "N").createStation(null, "A", "Aheim", null);
		InfrastructureElement track = InfrastructureElement.createElement(1, null, null, "101 - 108", station);
		// Every link gets the same 400 m geometry, so both directions are 400 m long and a
		// distance d on one direction maps to 400 - d on the other.
		for (Link link : track.getLinks()) {
			link.addGeometry(new SimpleGeometry(Length.fromMeter(400), 0, 0, Velocity.fromKilometerPerHour(80)));
		}
		// findLink(1, 2) and findLink(2, 1) give the two running directions of the same track;
		// positions below are set on east and read back on either.
		Link east = track.findLink(1, 2);
		Link west = track.findLink(2, 1);

		// The last argument of createSignal picks the subclass: the assertions pin 1 to a main
		// signal, 2 to a distant signal, 4 to a signal that is not a main signal, and 0 to an
		// object that is not an ISignal.
		AbstractSignal main = AbstractSignal.createSignal(null, RelativePosition.create(east, Length.fromMeter(100)), 1);
		assertTrue(main instanceof MainSignal && main instanceof IMainSignal);
		assertTrue(AbstractSignal.createSignal(null, List.of(RelativePosition.create(east, Length.fromMeter(50))), 2) instanceof IDistantSignal);
		AbstractSignal shunting = AbstractSignal.createSignal(null, List.of(RelativePosition.create(east, Length.fromMeter(50))), 4);
		assertTrue(shunting instanceof ISignal && !(shunting instanceof IMainSignal));
		assertFalse(AbstractSignal.createSignal(null, List.of(RelativePosition.create(east, Length.fromMeter(50))), 0) instanceof ISignal);
		assertSame(track, main.getElement());
		assertEquals(100, main.getPosition(east).getDistance().getMeter(), 1e-9);
		// A signal created on east has no position on west, so only trains running its own way
		// meet it.
		assertNull(main.getPosition(west));

		// a train running west stops at the same stop 100 m before the track end
		Stop stop = Stop.createStop(null, "1", List.of(RelativePosition.create(east, Length.fromMeter(300))));
		assertEquals("1", stop.getName());
		// One position serves both directions: 300 m on east becomes 400 - 300 = 100 m on west.
		assertEquals(RelativePosition.create(west, Length.fromMeter(100)), stop.getPosition(west));
		StationBorder border = StationBorder.createStationBorder(null, station, RelativePosition.create(east, Length.fromMeter(380)));
		// The border is mirrored the same way: 380 m on east is 400 - 380 = 20 m on west.
		assertEquals(20, border.getPosition(west).getDistance().getMeter(), 1e-9);
		assertSame(station, border.getStation());

		// Built with its constructor at 10 m on west, this signal has no position on east, like
		// the main signal above.
		OperationalPointMainSignal opSignal = new OperationalPointMainSignal(null, "2", RelativePosition.create(west, Length.fromMeter(10)));
		assertTrue(opSignal instanceof IOperationalPoint && opSignal instanceof IMainSignal);
		assertEquals("2", opSignal.getTrackId());
		assertNull(opSignal.getPosition(east));
	}

	@Test
	public void removedRoutesSignalsAndElementsLeaveNothingBehind() {
		ServiceUtility util = new ServiceUtility();
		Network network = util.getNetworkService().storeNetwork(Network.createNetwork(null, "N"));
		Station station = util.getNetworkService().storeStation(network.createStation(null, "A", "Aheim", null));
		InfrastructureElement track = util.getInfrastructureElementService()
				.storeElement(InfrastructureElement.createElement(1, null, null, "101 - 108", station));
		for (Link link : track.getLinks()) {
			link.addGeometry(new SimpleGeometry(Length.fromMeter(400), 0, 0, Velocity.fromKilometerPerHour(80)));
		}
		Link east = track.findLink(1, 2);
		ISignallingService signalling = util.getSignallingService();
		MainSignal s1 = (MainSignal) signalling.storeSignal(AbstractSignal.createSignal(null, RelativePosition.create(east, Length.fromMeter(100)), 1));
		MainSignal s2 = (MainSignal) signalling.storeSignal(AbstractSignal.createSignal(null, RelativePosition.create(east, Length.fromMeter(200)), 1));
		MainSignal s3 = (MainSignal) signalling.storeSignal(AbstractSignal.createSignal(null, RelativePosition.create(east, Length.fromMeter(300)), 1));
		// r12 and r12b join the same pair s1 to s2 and differ only in the ATP system, so removing
		// one must leave the other for findRoutesBySignalPair.
		Route r12 = signalling.storeRoute(Route.create(s1, s2, path(east, 100, 200), ATPSystem.PZB));
		Route r12b = signalling.storeRoute(Route.create(s1, s2, path(east, 100, 200), ATPSystem.LZB));
		Route r23 = signalling.storeRoute(Route.create(s2, s3, path(east, 200, 300), ATPSystem.PZB));

		// one of two routes between the same signals
		((SignallingService) signalling).removeRoute(r12b);
		assertEquals(List.of(r12), List.copyOf(signalling.findRoutesBySignalPair(s1, s2)));
		assertEquals(Set.of(r12, r23), Set.copyOf(signalling.findAllRoutes()));

		// the signal between both routes
		signalling.removeSigal(s2);
		assertEquals(List.of(), List.copyOf(signalling.findRoutesByStartSignal(s1)));
		assertEquals(List.of(), List.copyOf(signalling.findRoutesByEndSignal(s3)));

		// a measurement point renamed after it was read, found by its name in its station
		MeasurementPoint mp = MeasurementPoint.createMeasurementPoint(null, "M", List.of(RelativePosition.create(east, Length.fromMeter(250))));
		// The name is changed before storing, and the lookup in station A must find the point
		// under its new name.
		mp.setName("Messpunkt");
		util.getOperationalPointService().storeMeasurementPoint(mp);
		assertSame(mp, util.getOperationalPointService().findOperationalPointByName(station, "Messpunkt"));

		// the element with its route releasing point and the routes of its signals
		signalling.storeRouteReleasingPoint(RouteReleasingPoint.createRouteReleasingPoint(null, List.of(RelativePosition.create(east, Length.fromMeter(150)))));
		// A new route from s1 to s3 gives the element's removal a route of its signals to drop,
		// alongside the releasing point stored just before.
		signalling.storeRoute(Route.create(s1, s3, path(east, 100, 300), ATPSystem.PZB));
		util.getInfrastructureElementService().removeElement(track);
		assertEquals(List.of(), List.copyOf(signalling.findRouteReleasingPointsByElement(track)));
		assertEquals(List.of(), List.copyOf(signalling.findAllRoutes()));
		assertEquals(List.of(), List.copyOf(signalling.findRoutesByStartSignal(s1)));
	}

	/**
	 * A path of one edge on the given link between two distances in metres, the shape every route
	 * above uses.
	 */
	private static LinkPath path(Link link, double from, double to) {
		return LinkPath.create(new ArrayList<>(List.of(LinkEdge.create(link, Length.fromMeter(from), Length.fromMeter(to)))));
	}
}
