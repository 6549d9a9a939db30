/*
 * Parses the RailSys sample infrastructure, rolling stock and timetable, in that order, into three
 * service utilities, and checks the stored trips. The checks cover their sections and stops, times
 * and dwell, the joined paths and start position, circulation links and protection support. It
 * also checks that TripSection.createTripSection returns null when the entries do not resolve on
 * the network.
 */
package cymenia.parser.railsys7.timetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.service.ServiceUtility;
import cymenia.parser.railsys7.infrastructure.InfrastructureParser;
import cymenia.parser.railsys7.rollingstock.RollingStockParser;
import cymenia.timetable.dto.EntryInfo;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableService;
import cymenia.units.Duration;
import cymenia.units.Time;

public class TimetableParserTest {

	private static final String SAMPLE = "src/test/resources/sample/railsys/";

	@Test
	public void readsTheSampleTripsOverTheSampleNetwork() {
		ServiceUtility infra = new ServiceUtility();
		// Infrastructure and rolling stock come first, since the timetable parser takes both
		// utilities to resolve stations, routes and train definitions.
		InfrastructureParser.getInstance(Paths.get(SAMPLE + "Demo/v1"), infra).parse();
		cymenia.rollingstock.service.ServiceUtility rs = new cymenia.rollingstock.service.ServiceUtility();
		RollingStockParser.getInstance(Paths.get(SAMPLE + "rollingstock"), rs).parse();
		cymenia.timetable.service.ServiceUtility tt = new cymenia.timetable.service.ServiceUtility();
		// Arguments are the folder, the utility to fill, then infrastructure and rolling stock.
		TimetableParser.getInstance(Paths.get(SAMPLE + "timetable"), tt, infra, rs).parse();
		ITimetableService service = tt.getTimetableService();

		// 9001 names an unknown train definition: not stored
		assertEquals(4, service.findAllTrips().size());
		assertNull(service.findTripByNumber("9001"));

		Trip trip = service.findTripByNumber("1001");
		assertEquals("IC A-B", trip.getDescription());
		assertEquals(1, trip.getTripSections().size());
		TripSection section = trip.getTripSections().get(0);
		assertSame(trip, section.getTrip());
		assertEquals("IC1", section.getTrainDefinition().getCode());
		// The trip starts at the arrival time of its first element, 08:00:30.
		assertEquals(Time.getInstance(8, 0, 30), trip.getStartTime());

		List<TripElement> elements = section.getTripElements();
		assertEquals(2, elements.size());
		TripElement start = elements.get(0);
		TripElement end = elements.get(1);
		// The reference joins station A, track 1 and station route 1-E with '%'.
		assertEquals("A%1%1-E", start.getReference());
		assertEquals("A", start.getStation().getName());
		assertEquals("1", ((IOperationalPoint) start.getOperationalPoint()).getTrackId());
		// The first element has zero dwell, so it arrives and departs at 08:00:30.
		assertTrue(start.getDwellTimespan().isZero());
		assertEquals(Time.getInstance(8, 0, 30), start.getArriveTime());
		assertEquals("B", end.getStation().getName());
		assertEquals(Time.getInstance(8, 4, 0), end.getArriveTime());
		assertEquals(Time.getInstance(8, 5, 0), end.getDepartureTime());
		// From 08:04:00 to 08:05:00 the train dwells 60 s.
		assertEquals(60.0, end.getDwellTimespan().getTotalSeconds(), 1e-9);

		// paths: joined, the train starts at the stop of A track 1, 1950 m from stop to stop
		assertEquals(start.getPath().getEndPosition(), end.getPath().getStartPosition());
		// The section's start head position is the first position of the start stop on the first
		// path.
		assertEquals(start.getPath().findFirstPosition(start.getOperationalPoint()), section.getStartHeadPosition());
		// From the stop at A to the stop at B the path is 1950 m long.
		assertEquals(1950.0, section.getNextPathStartFrom(0).getLength().getMeter(), 1e-6);
		assertTrue(end.getPath().include(end.getOperationalPoint()));

		// circulation: 1001 turns into 1002, which runs back to A track 1
		Trip back = service.findTripByNumber("1002");
		assertEquals(1, service.findAllCirculationDefinitions().size());
		assertSame(trip.getCirculationDef(), back.getCirculationDef());
		// In the circulation the trip before 1002 is 1001, and there is none before 1001.
		assertSame(trip, back.getCirculationDef().findPreviousTrip(back));
		assertNull(trip.getCirculationDef().findPreviousTrip(trip));
		// Trip 2001 is not in any circulation, so its definition is null.
		assertNull(service.findTripByNumber("2001").getCirculationDef());
		// The second element of 1002 uses route E-1 into A track 1.
		assertEquals("A%1%E-1", back.getTripSections().get(0).getTripElements().get(1).getReference());
		assertTrue(service.findTripByNumber("3001").getTripSections().get(0).getTrainDefinition()
				.isSupport(ATPSystem.ETCS3));

		// entries that do not resolve give no section: unknown station route, stop not on the route
		Time departure = Time.getInstance(9, 0, 0);
		// Arrival at B comes 30 s after departure from A, with a 30 s dwell.
		Duration dwell = Duration.fromTotalSecond(30);
		// Station, track, station route, element kind and time, for the first entry without a
		// dwell.
		EntryInfo origin = EntryInfo.cretate("A", "1", "1-E", "start", departure);
		// X-9 is not a station route of B, so no section is created.
		assertNull(TripSection.createTripSection(null, Arrays.asList(origin,
				EntryInfo.create("B", "1", "X-9", "stop", departure.add(dwell), dwell, dwell)), infra));
		// Route 2-E does not pass the stop on track 1, so this single entry gives no section
		// either.
		assertNull(TripSection.createTripSection(null,
				Arrays.asList(EntryInfo.cretate("A", "1", "2-E", "start", departure)), infra));
	}
}
