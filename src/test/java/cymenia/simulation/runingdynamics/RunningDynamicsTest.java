package cymenia.simulation.runingdynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.simulation.entries.Py4JGateway;
import cymenia.simulation.entries.SchedulingEntry;
import cymenia.simulation.runingdynamics.sections.CharacteristicSectionCalculator;
import cymenia.timetable.dto.EntryInfo;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * Forces, speeds and courses of the sample trains on the sample line A-B (IC1 up to 140 km/h, S3 up to
 * 120 km/h, the calibration sample's metro train up to 80 km/h; the line allows up to 120 km/h).
 */
public class RunningDynamicsTest {

	static final String SAMPLE = "src/test/resources/sample/";

	private static SchedulingEntry entry(String rollingStock) {
		return new Py4JGateway().createSchedulingEntry(SAMPLE + "railsys/Demo/v1", SAMPLE + rollingStock);
	}

	/** Seconds the course of the calculator in the given mode takes from A to B, scheduled in the given seconds. */
	private static double runningSeconds(SchedulingEntry se, String train, int scheduledSeconds, int mode) {
		List<EntryInfo> stops = List.of(se.createEntry("A", "2", "2-E", 9 * 3600, 0, 0),
				se.createEntry("B", "1", "W-1", 9 * 3600 + scheduledSeconds, 60, 30));
		TrainDefinition trainDef = se.getUtilities().getTrainDefinitionByCode(train);
		TripSection tripSection = se.getUtilities().createTripSection(trainDef, stops);
		Course course = Utilities.getCalculator(trainDef, tripSection, mode).buildCourse(
				new TrainDynamics(Time.getInstance(0), tripSection.getStartHeadPosition(), Velocity.fromKilometerPerHour(0)),
				tripSection.getNextPathStartFrom(0), 0, Duration.fromTotalSecond(0));
		List<TrainDynamics> dynamics = se.getRunningDynamics(stops, course, true);
		return dynamics.get(1).getTime().getDifference(dynamics.get(0).getTime()).getTotalSeconds();
	}

	@Test
	public void tractiveForceAtStandstillIsTheStartingForce() {
		TrainDefinition ic1 = entry("railsys/rollingstock").getUtilities().getTrainDefinitionByCode("IC1");
		// E1 pulls with a constant force from 0 to 60 km/h
		double starting = ForceCalculator.calculateTractiveForce(ic1, Velocity.fromKilometerPerHour(0)).getNewton();
		assertEquals(ForceCalculator.calculateTractiveForce(ic1, Velocity.fromKilometerPerHour(10)).getNewton(),
				starting, 1e-6);
	}

	@Test
	public void acceleratingOverALongSectionEndsAtTheTrainsMaximumVelocity() {
		// IC1 with coaches for 100 km/h: E1 could pull faster
		TrainDefinition ic1 = entry("railsys/rollingstock").getUtilities().getTrainDefinitionByCode("IC1");
		for (VehicleDefinition vehicle : ic1.generateVehicleDefinitions())
			if (!vehicle.hasTractive())
				vehicle.setMaxVelocity(Velocity.fromKilometerPerHour(100));
		Velocity end = assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
				() -> CharacteristicSectionCalculator.calculateEndVelocity(Velocity.fromKilometerPerHour(0),
						Length.fromMeter(5000), ic1, false));
		assertEquals(100.0, end.getKilometerPerHour(), 1e-6);
	}

	@Test
	public void minimumEnergyCourseSpendsTheReserveAndIsNotEarly() {
		SchedulingEntry se = entry("railsys/rollingstock");
		assertEquals(300.0, runningSeconds(se, "S3", 300, Utilities.OPT_CALCULATOR), 5.0);
		assertEquals(250.0, runningSeconds(se, "IC1", 250, Utilities.OPT_CALCULATOR), 5.0);
	}

	@Test
	public void simpleCourseOfATrainSlowerThanTheLineIsNotLate() {
		double seconds = runningSeconds(entry("calibration/rollingstock"), "line_1_train", 300,
				Utilities.SIMPLE_CALCULATOR);
		assertTrue(seconds <= 300.0, "runs " + seconds + " s");
	}
}
