/*
 * Reads the railML timetable sample over infrastructure and rolling stock that the constructor
 * parses, and checks the trips, their stops and times, and the length of the first path. It then
 * writes the timetable with TimetableWriter and reads it back, and checks that saveTimetable
 * writes to its own argument rather than to the path given to getInstance. describe turns a
 * timetable into one string per trip, so that two reads can be compared with a single
 * assertEquals.
 */
package cymenia.parser.coremodel.timetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cymenia.parser.coremodel.infrastructure.InfrastructureParser;
import cymenia.parser.coremodel.rollingstock.RollingStockParser;
import cymenia.timetable.dto.TrainGroup;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ServiceUtility;

public class TimetableParserTest {

	/**
	 * Root of the sample folders; each parser gets its own subfolder appended.
	 */
	static final String SAMPLE = "src/test/resources/sample/coremodel/";

	/**
	 * JUnit Jupiter creates a new instance for each test method by default, so each test gets
	 * fresh services.
	 */
	cymenia.infrastructure.service.ServiceUtility infra = new cymenia.infrastructure.service.ServiceUtility();
	cymenia.rollingstock.service.ServiceUtility rs = new cymenia.rollingstock.service.ServiceUtility();

	/**
	 * Infrastructure and rolling stock must be parsed first, because the timetable parser resolves
	 * stations and formations against these two utilities.
	 */
	TimetableParserTest() {
		InfrastructureParser.getInstance(infra, SAMPLE + "infrastructure").parse();
		RollingStockParser.getInstance(rs, SAMPLE + "rollingstock").parse();
	}

	/**
	 * Each call gets a fresh timetable utility, so two reads never share trips; a failed parse
	 * fails the test at once.
	 */
	ServiceUtility read(String folder) {
		ServiceUtility tt = new ServiceUtility();
		assertTrue(TimetableParser.getInstance(infra, rs, tt, folder).parse());
		return tt;
	}

	/** number, formation, then per element: reference arrival-departure */
	static List<String> describe(ServiceUtility tt) {
		List<String> lines = new ArrayList<String>();
		for (TrainGroup group : tt.getTimetableService().findAllTrainGroups()) {
			for (Trip trip : group.getTripList()) {
				// Only the first trip section is described, which suits the sample trips.
				TripSection section = trip.getTripSections().get(0);
				StringBuilder sb = new StringBuilder(group.getName() + "/" + trip.getNumber() + " "
						+ section.getTrainDefinition().getCode());
				for (TripElement element : section.getTripElements()) {
					sb.append(" ").append(element.getReference()).append(" ").append(element.getArriveTime().toStringInHMS())
							.append("-").append(element.getDepartureTime().toStringInHMS());
				}
				lines.add(sb.toString());
			}
		}
		return lines;
	}

	@Test
	public void readsTheSampleTrips() {
		ServiceUtility tt = read(SAMPLE + "timetable");
		// G2 stops 60 s at B, from 09:03:30 to 09:04:30, where G1 stops from 08:03 to 08:04.
		assertEquals(List.of(
				"G/G1 IC1 A%A1%A1W-AE_0_OP-A1 07:59:00-08:00:00 B%B1%BW-BE_0_OP-B1 08:03:00-08:04:00",
				"G/G2 S3 A%A2%A2W-AE_0_OP-A2 08:59:00-09:00:00 B%B1%BW-BE_0_OP-B1 09:03:30-09:04:30"), describe(tt));
		Trip g1 = tt.getTimetableService().findTripByNumber("G1");
		TripSection section = g1.getTripSections().get(0);
		assertEquals("hourly", g1.getDescription());
		// from the exit signal on track 1 of A to the one on track 1 of B
		assertEquals(40.0 + 10.0 + 1380.0 + 310.0, section.getNextPathStartFrom(0).getLength().getMeter(), 1e-9);
	}

	@Test
	public void readsBackWhatTheWriterWrites(@TempDir Path dir) throws Exception {
		ServiceUtility tt = read(SAMPLE + "timetable");
		String file = dir.resolve("timetable.railml").toString();
		// The same file path is given to getInstance and to saveTimetable, so the read below finds
		// timetable.railml in the temp folder.
		TimetableWriter.getInstance(tt, file).saveTimetable(file);
		// Equal descriptions mean that group, number, formation, references and every arrival and
		// departure time survive the write and the read.
		assertEquals(describe(tt), describe(read(dir.toString())));
	}

	@Test
	public void writesToThePathGivenToSave(@TempDir Path dir) throws Exception {
		ServiceUtility tt = read(SAMPLE + "timetable");
		// The copy folder is created beforehand; saveTimetable is not relied on to create it.
		Files.createDirectory(dir.resolve("copy"));
		TimetableWriter.getInstance(tt, dir.resolve("timetable.railml").toString())
				.saveTimetable(dir.resolve("copy/timetable.railml").toString());
		// Nothing may appear at the path given to getInstance; the output goes only to the path
		// passed to saveTimetable.
		assertFalse(Files.exists(dir.resolve("timetable.railml")));
		assertEquals(describe(tt), describe(read(dir.resolve("copy").toString())));
	}
}
