package cymenia.parser.railsys7.rollingstock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cymenia.atp.ATPSystem;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.rollingstock.service.IRollingStockService;
import cymenia.rollingstock.service.ServiceUtility;

public class RollingStockParserTest {

	@Test
	public void readsTheSampleTrainDefinitions() {
		ServiceUtility util = new ServiceUtility();
		RollingStockParser.getInstance(Paths.get("src/test/resources/sample/railsys/rollingstock"), util).parse();
		IRollingStockService service = util.getRollingStockService();

		assertEquals(2, service.findAllTrainClasses().size());

		// Intercity: locomotive E1 and two wagons, fixed block
		TrainDefinition ic = service.findTrainDefinitionByCode("IC1");
		assertEquals("FRz", ic.getTrainClass().getClassName());
		assertEquals("Intercity test", ic.getDescription());
		List<VehicleDefinition> vehicles = ic.generateVehicleDefinitions();
		assertEquals(3, vehicles.size());
		assertEquals("E1", vehicles.get(0).getCode());
		assertTrue(vehicles.get(0).hasTractive());
		assertEquals(2, vehicles.get(0).getTractiveEfforts().size());
		assertEquals(300000.0, vehicles.get(0).getTractiveEfforts().get(0).getStartF().getNewton(), 1e-6);
		assertEquals(2000.0, vehicles.get(0).getResistanceCoefficient().getConstantFactor().getNewton(), 1e-6);
		assertFalse(vehicles.get(1).hasTractive());
		assertEquals(72.3, ic.getLength().getMeter(), 1e-6);
		assertEquals(180.0, ic.getTotalMass().getTon(), 1e-6);
		assertEquals(140.0, ic.getMaxVelocity().getKilometerPerHour(), 1e-6);
		assertEquals(0.5, ic.getMaxAcceleration().getMeterPerSquareSecond(), 1e-9);
		assertEquals(-0.6, ic.getMaxDeacceleration().getMeterPerSquareSecond(), 1e-9);
		assertFalse(ic.isSupport(ATPSystem.ETCS3) || ic.isSupport(ATPSystem.ETCS2));

		// S-Bahn: two power units ET3, moving block (ETCS level 3)
		TrainDefinition s = service.findTrainDefinitionByCode("S3");
		assertEquals("S", s.getTrainClass().getClassName());
		assertEquals(2, s.getVehicleCount());
		assertEquals(68.0, s.getLength().getMeter(), 1e-6);
		assertEquals(120.0, s.getMaxVelocity().getKilometerPerHour(), 1e-6);
		assertTrue(s.isSupport(ATPSystem.ETCS3));
		assertEquals(1, service.findTrainDefinitionsByClass("S").size());
	}

	@Test
	public void readsTheProtectionSystemsAndSkipsALocomotiveWithoutMass(@TempDir Path dir) throws IOException {
		Path sample = Paths.get("src/test/resources/sample/railsys/rollingstock");
		Files.createDirectories(dir.resolve("lok"));
		Files.createDirectories(dir.resolve("zug"));
		Files.writeString(dir.resolve("lok/E2.lok"), Files.readString(sample.resolve("lok/E1.lok"))
				+ "? Ausrüstung mit linienförmiger Zugbeeinflussung: ja\n"
				+ "? Ausrüstung mit punktförmiger Zugbeeinflussung: ja\n");
		Files.writeString(dir.resolve("lok/E9.lok"), "Loklaenge [m] 19.5\nVmax [km/h] 140\n");

		RollingStockReader reader = RollingStockReader.getInstance(dir);
		reader.read();
		assertEquals(1, reader.getLocomotives().size());
		LocomotiveInfo e2 = reader.getLocomotives().iterator().next();
		assertEquals("E2", e2.getId());
		assertEquals(List.of(ATPSystem.LZB, ATPSystem.PZB), e2.getATPSystems());
	}
}
