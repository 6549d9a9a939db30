/*
 * Declares the rolling-stock operations. Definitions, train classes, vehicles and trains can be
 * stored and looked up. Trains are built from a train definition, merged into one, or cut into
 * parts.
 */
package cymenia.rollingstock.service;

import java.util.Collection;
import java.util.List;

import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.Train;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.UnitDefinition;
import cymenia.rollingstock.dto.Vehicle;
import cymenia.rollingstock.dto.VehicleDefinition;

public interface IRollingStockService {

	//definition
	UnitDefinition storeDefinition(UnitDefinition def);
	/**
	 * Looks up by the id assigned when the definition was stored.
	 */
	UnitDefinition findDefinition(Integer id);
	TrainDefinition findTrainDefinitionByCode(String code);
	Collection<VehicleDefinition> findAllVehicleDefinitions();

	//trainclass
	TrainClass storeTrainClass(TrainClass trainClass);
	TrainClass findTrainClass(String className);
	Collection<TrainClass> findAllTrainClasses();
	/**
	 * A null class name asks for every train definition rather than one class's.
	 */
	Collection<TrainDefinition> findTrainDefinitionsByClass(String className);
	
	//vehicle
	Vehicle storeVehicle(Vehicle vehicle);

	//train
	SimpleTrain storeTrain(SimpleTrain train);
	SimpleTrain findTrain(Integer id);
	SimpleTrain buildSimpleTrain(TrainDefinition definition, String number);
	Train buildTrain(TrainDefinition definition, String number);
	/**
	 * Merges the given trains into one new train under the given number and definition code.
	 */
	Train combine(Train[] trains, String number, String code);
	/**
	 * Cuts a train in two at a vehicle position, giving each part its own number and definition
	 * code.
	 */
	List<Train> splitByVehicle(Train train, int vehicleIndex, String numberOne, String codeOne, String numberTwo, String codeTwo);
	/**
	 * Breaks a train back into one train per sub-definition of its definition.
	 */
	List<Train> splitByUnitDefinition(Train train);

}
