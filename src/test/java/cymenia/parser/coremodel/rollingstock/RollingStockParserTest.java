/*
 * Checks that the railML rolling stock parser fills the rolling stock service of a ServiceUtility
 * from a folder: the sample's vehicles, tractive effort curve, mass factor, formation totals and
 * the share of train resistance per vehicle. It also checks that parse returns false for a missing
 * or malformed file. Each test creates its own ServiceUtility and calls parse before querying the
 * service, since the service is only filled by parse.
 */
package cymenia.parser.coremodel.rollingstock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cymenia.atp.ATPSystem;
import cymenia.rollingstock.dto.TractiveEffect;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.rollingstock.service.IRollingStockService;
import cymenia.rollingstock.service.ServiceUtility;

public class RollingStockParserTest {

	@Test
	public void readsTheSampleVehiclesAndFormations() {
		ServiceUtility util = new ServiceUtility();
		// The boolean result of parse is ignored here; if the sample could not be read, the
		// queries below fail instead.
		RollingStockParser.getInstance(util, "src/test/resources/sample/coremodel/rollingstock").parse();
		IRollingStockService service = util.getRollingStockService();
		// The sample defines two vehicle definitions, E1 and ET3; formations refer to these and do
		// not add new ones.
		assertEquals(2, service.findAllVehicleDefinitions().size());

		// IC1: one locomotive E1 with its tractive effort curve (valueLine km/h, values N)
		TrainDefinition ic = service.findTrainDefinitionByCode("IC1");
		assertEquals("Intercity test", ic.getDescription());
		VehicleDefinition e1 = ic.generateVehicleDefinitions().get(0);
		assertTrue(e1.hasTractive());
		assertEquals(1.08, e1.getMassFactor().getDouble(), 1e-9);
		List<TractiveEffect> efforts = e1.getTractiveEfforts();
		assertEquals(2, efforts.size());
		// Index 1 is the second segment of the curve: it starts at 60 km/h and ends at 128600 N.
		assertEquals(60.0, efforts.get(1).getStartV().getKilometerPerHour(), 1e-9);
		assertEquals(128600.0, efforts.get(1).getEndF().getNewton(), 1e-6);
		assertEquals(84.0, ic.getTotalMass().getTon(), 1e-9);
		assertEquals(140.0, ic.getMaxVelocity().getKilometerPerHour(), 1e-9);
		assertTrue(ic.isSupport(ATPSystem.ETCS3));

		// S3: two ET3; the train resistance is split by mass share and adds up again
		TrainDefinition s = service.findTrainDefinitionByCode("S3");
		assertEquals(2, s.getVehicleCount());
		// Both units of S3 yield the very same VehicleDefinition object rather than two equal
		// copies, so a change to one vehicle definition affects every unit built from it.
		assertSame(s.generateVehicleDefinitions().get(0), s.generateVehicleDefinitions().get(1));
		assertEquals(68.0, s.getLength().getMeter(), 1e-9);
		// Two equal units share 3000 N, so each gets half: 3000 / 2 = 1500 N.
		assertEquals(1500.0, s.generateVehicleDefinitions().get(0).getResistanceCoefficient().getConstantFactor().getNewton(), 1e-6);
		assertEquals(3000.0, s.getResistanceCoefficient().getConstantFactor().getNewton(), 1e-6);
		assertEquals(0.6, s.getResistanceCoefficient().getQuadraticFactor(), 1e-9);
	}

	@Test
	public void reportsAMissingOrBrokenFile(@TempDir Path dir) throws IOException {
		ServiceUtility util = new ServiceUtility();
		// The empty temp folder has no rollingstock.railml, so parse returns false instead of
		// throwing.
		assertFalse(RollingStockParser.getInstance(util, dir.toString()).parse());
		// The XML is cut off with unclosed elements, so reading it fails.
		Files.writeString(dir.resolve("rollingstock.railml"), "<railml><rollingstock><vehicles>");
		assertFalse(RollingStockParser.getInstance(util, dir.toString()).parse());
		// The same utility still parses the sample after two failed attempts, so a failed parse
		// leaves it usable.
		assertTrue(RollingStockParser.getInstance(util, "src/test/resources/sample/coremodel/rollingstock").parse());
	}
}
