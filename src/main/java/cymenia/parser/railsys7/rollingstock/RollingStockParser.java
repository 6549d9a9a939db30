/*
 * Turns the files read by RollingStockReader into stored rolling-stock definitions. It first
 * stores one vehicle definition per locomotive. It then builds each train definition from that
 * train's locomotives and wagons and stores it. The train class is looked up first and created if
 * it is missing. All storage and lookup go through the rolling-stock service of the injected
 * utility.
 */
package cymenia.parser.railsys7.rollingstock;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import cymenia.atp.ATPSystem;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.rollingstock.service.IRollingStockServiceUtility;

public class RollingStockParser {
	private IRollingStockServiceUtility serviceUtility;
	private Path path;

	public static RollingStockParser getInstance(Path path, IRollingStockServiceUtility serviceUtility) {
		return new RollingStockParser(path, serviceUtility);
	}

	private RollingStockParser(Path path, IRollingStockServiceUtility serviceUtility) {

		this.path = path;
		this.serviceUtility = serviceUtility;
	}

	public void parse() {

		RollingStockReader reader = RollingStockReader.getInstance(path);
		reader.read();
		Map<String, VehicleDefinition> locomotiveDefinitions = new HashMap<>();

		for (LocomotiveInfo locomotiveInfo : reader.getLocomotives()) {

			// Only the id and length are set before storing. Speed, mass, resistance and tractive
			// effort are filled in later, while the trains are built.
			VehicleDefinition def = VehicleDefinition.createVehicleDefinition(locomotiveInfo.getId(), "", "", true);
			def.setLength(locomotiveInfo.getLength());
			def = (VehicleDefinition) serviceUtility.getRollingStockService().storeDefinition(def);
			locomotiveDefinitions.put(def.getCode(), def);

		}

		for (TrainDefinitionInfo trainDefInfo : reader.getTrainDefinitions()) {

			TrainClass trainClass = serviceUtility.getRollingStockService().findTrainClass(trainDefInfo.getTrainClass());
			if (trainClass == null) {
				trainClass = serviceUtility.getRollingStockService()
						.storeTrainClass(TrainClass.create(trainDefInfo.getTrainClass()));
			}

			TrainDefinition trainDef = TrainDefinition.createTrainDefinition(trainDefInfo.getId(),
					trainDefInfo.getDescription(), trainClass);
			trainDef.setMaxAcceleration(trainDefInfo.getAcceleration());
			trainDef.setMaxBraking(trainDefInfo.getBraking());
			// When both flags are set, ETCS3 is applied second and so replaces ETCS2.
			if (trainDefInfo.isETCS2()) {
				trainDef.setATPSystem(ATPSystem.ETCS2);
			}
			if (trainDefInfo.isETCS3()) {
				trainDef.setATPSystem(ATPSystem.ETCS3);
			}

			for (IRollingStockInfo info : trainDefInfo.getRollingStocks()) {

				if (info instanceof LocomotiveInfo) {
					// The same definition object is changed and added for every train that uses
					// this locomotive. These later settings are not passed to storeDefinition
					// again.
					VehicleDefinition def = locomotiveDefinitions.get(((LocomotiveInfo) info).getId());
					def.setMaxVelocity(info.getMaxVelocity());
					def.setEmptyMass(info.getMass());
					def.setResistanceCoefficient(((LocomotiveInfo) info).getResistanceCoefficient());
					def.setTractiveEfforts(((LocomotiveInfo) info).getTractiveEfforts());
					trainDef.addUnitDefintion(def);

				} else {
					// Each wagon entry becomes a new, separately stored definition with empty
					// strings, even when two trains list identical wagons.
					VehicleDefinition def = VehicleDefinition.createVehicleDefinition("", "", "", false);
					def.setLength(info.getLength());
					def.setMaxVelocity(info.getMaxVelocity());
					def.setEmptyMass(info.getMass());
					def = (VehicleDefinition) serviceUtility.getRollingStockService().storeDefinition(def);
					trainDef.addUnitDefintion(def);
				}

			}
			// The train is stored only after all of its units have been added.
			serviceUtility.getRollingStockService().storeDefinition(trainDef);

		}

	}

}
