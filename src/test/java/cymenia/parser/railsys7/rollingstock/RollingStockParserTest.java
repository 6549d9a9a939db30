/*
 * Reads the RailSys rolling stock sample and checks train classes, formations, vehicle data,
 * formation totals and protection systems. RollingStockReader is also used on its own, over a temp
 * folder, to check that protection system flags are read and that a locomotive file without a mass
 * is dropped. Two more tests work on the parsed service: one joins two train definitions with the
 * second turned round, the other builds trains from four threads at once and checks that every
 * train gets its own id and is found by it.
 */
package cymenia.parser.railsys7.rollingstock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cymenia.atp.ATPSystem;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.Vehicle;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.rollingstock.service.IRollingStockService;
import cymenia.rollingstock.service.ServiceUtility;

public class RollingStockParserTest {

	@Test
	public void readsTheSampleTrainDefinitions() {
		ServiceUtility util = new ServiceUtility();
		// Unlike the railML parser, this getInstance takes the folder first and the utility
		// second.
		RollingStockParser.getInstance(Paths.get("src/test/resources/sample/railsys/rollingstock"), util).parse();
		IRollingStockService service = util.getRollingStockService();

		// The two classes are FRz and S.
		assertEquals(2, service.findAllTrainClasses().size());

		// Intercity: locomotive E1 and two wagons, fixed block
		TrainDefinition ic = service.findTrainDefinitionByCode("IC1");
		assertEquals("FRz", ic.getTrainClass().getClassName());
		assertEquals("Intercity test", ic.getDescription());
		List<VehicleDefinition> vehicles = ic.generateVehicleDefinitions();
		// One locomotive and two wagons, in this order.
		assertEquals(3, vehicles.size());
		assertEquals("E1", vehicles.get(0).getCode());
		assertTrue(vehicles.get(0).hasTractive());
		assertEquals(2, vehicles.get(0).getTractiveEfforts().size());
		// The first segment of E1's tractive effort curve starts at 300000 N.
		assertEquals(300000.0, vehicles.get(0).getTractiveEfforts().get(0).getStartF().getNewton(), 1e-6);
		assertEquals(2000.0, vehicles.get(0).getResistanceCoefficient().getConstantFactor().getNewton(), 1e-6);
		assertFalse(vehicles.get(1).hasTractive());
		// Length, mass and top speed are totals over the whole formation.
		assertEquals(72.3, ic.getLength().getMeter(), 1e-6);
		assertEquals(180.0, ic.getTotalMass().getTon(), 1e-6);
		assertEquals(140.0, ic.getMaxVelocity().getKilometerPerHour(), 1e-6);
		assertEquals(0.5, ic.getMaxAcceleration().getMeterPerSquareSecond(), 1e-9);
		// Deceleration is stored as a negative acceleration.
		assertEquals(-0.6, ic.getMaxDeacceleration().getMeterPerSquareSecond(), 1e-9);
		assertFalse(ic.isSupport(ATPSystem.ETCS3) || ic.isSupport(ATPSystem.ETCS2));

		// S-Bahn: two power units ET3, moving block (ETCS level 3)
		TrainDefinition s = service.findTrainDefinitionByCode("S3");
		assertEquals("S", s.getTrainClass().getClassName());
		assertEquals(2, s.getVehicleCount());
		assertEquals(68.0, s.getLength().getMeter(), 1e-6);
		assertEquals(120.0, s.getMaxVelocity().getKilometerPerHour(), 1e-6);
		assertTrue(s.isSupport(ATPSystem.ETCS3));
		// Definitions are looked up by class name; only S3 is in class S.
		assertEquals(1, service.findTrainDefinitionsByClass("S").size());
	}

	@Test
	public void readsTheProtectionSystemsAndSkipsALocomotiveWithoutMass(@TempDir Path dir) throws IOException {
		Path sample = Paths.get("src/test/resources/sample/railsys/rollingstock");
		Files.createDirectories(dir.resolve("lok"));
		Files.createDirectories(dir.resolve("zug"));
		// E2 is E1 plus two lines that set both the continuous and the spot train protection to
		// "ja".
		Files.writeString(dir.resolve("lok/E2.lok"), Files.readString(sample.resolve("lok/E1.lok"))
				+ "? Ausrüstung mit linienförmiger Zugbeeinflussung: ja\n"
				+ "? Ausrüstung mit punktförmiger Zugbeeinflussung: ja\n");
		// E9 has a length and a top speed but no mass line.
		Files.writeString(dir.resolve("lok/E9.lok"), "Loklaenge [m] 19.5\nVmax [km/h] 140\n");

		// The reader works on the folder alone, without a parser or services.
		RollingStockReader reader = RollingStockReader.getInstance(dir);
		reader.read();
		// Only E2 is kept, since E9 has no mass.
		assertEquals(1, reader.getLocomotives().size());
		LocomotiveInfo e2 = reader.getLocomotives().iterator().next();
		assertEquals("E2", e2.getId());
		// The list holds LZB before PZB.
		assertEquals(List.of(ATPSystem.LZB, ATPSystem.PZB), e2.getATPSystems());
	}

	@Test
	public void aReversedUnitTurnsOnlyItsOwnVehicles() {
		ServiceUtility util = new ServiceUtility();
		RollingStockParser.getInstance(Paths.get("src/test/resources/sample/railsys/rollingstock"), util).parse();
		IRollingStockService service = util.getRollingStockService();
		TrainDefinition ic = service.findTrainDefinitionByCode("IC1");
		TrainDefinition s = service.findTrainDefinitionByCode("S3");

		// S3 in front, then IC1 turned round: ET3, ET3, wagon 2, wagon 1, E1
		TrainDefinition both = TrainDefinition.createTrainDefinition("S3+IC1", "both", s.getTrainClass());
		// The single-argument overload appends S3 in its own order; with true, IC1 is appended
		// back to front.
		both.addUnitDefintion(s);
		both.addUnitDefintion(ic, true);
		List<VehicleDefinition> expected = new ArrayList<>(s.generateVehicleDefinitions());
		// Indexes 2, 1 and 0 give IC1's vehicles in reverse order.
		expected.addAll(List.of(ic.generateVehicleDefinitions().get(2), ic.generateVehicleDefinitions().get(1), ic.generateVehicleDefinitions().get(0)));
		// S3's vehicles keep their order, so reversing a unit does not touch the units before it.
		assertEquals(expected, both.generateVehicleDefinitions());
		// buildTrain creates its vehicles in the same order as generateVehicleDefinitions.
		assertEquals(expected, service.buildTrain(both, "9001").getVehicles().stream().map(Vehicle::getDefinition).toList());
	}

	@Test
	public void trainsBuiltInParallelRunsGetDistinctIds() throws Exception {
		ServiceUtility util = new ServiceUtility();
		RollingStockParser.getInstance(Paths.get("src/test/resources/sample/railsys/rollingstock"), util).parse();
		IRollingStockService service = util.getRollingStockService();
		TrainDefinition ic = service.findTrainDefinitionByCode("IC1");

		// as the single simulations of a multiple simulation build their trains
		ExecutorService pool = Executors.newFixedThreadPool(4);
		// The barrier holds each task until all four are ready, so that the building runs overlap
		// rather than run one after another.
		CyclicBarrier start = new CyclicBarrier(4);
		List<Future<List<SimpleTrain>>> runs = new ArrayList<>();
		for (int run = 0; run < 4; run++) {
			runs.add(pool.submit(() -> {
				List<SimpleTrain> trains = new ArrayList<>();
				start.await();
				for (int i = 0; i < 20000; i++) {
					// Every train gets the same definition and number 1001, so only the id can
					// tell them apart.
					trains.add(service.buildSimpleTrain(ic, "1001"));
				}
				return trains;
			}));
		}
		// shutdown takes no new tasks but lets the four submitted ones finish.
		pool.shutdown();
		Set<Integer> ids = new HashSet<>();
		for (Future<List<SimpleTrain>> run : runs) {
			// get waits for the run to end and rethrows a failure inside it wrapped in an
			// ExecutionException.
			for (SimpleTrain train : run.get()) {
				ids.add(train.getId());
				// Each built train must be the one the service returns for its id.
				assertSame(train, service.findTrain(train.getId()));
			}
		}
		// 4 runs × 20000 trains = 80000 ids; a duplicate id would make the set smaller.
		assertEquals(80000, ids.size());
	}
}
