/*
 * Keeps definitions, train classes, vehicles and trains in in-memory hash maps keyed by generated
 * integer ids, with extra indexes by definition code and class name. Ids come from the
 * ServiceUtility counter and are assigned only to objects stored without one. Building, combining
 * and splitting create new Train objects and definitions and register them through storeDefinition
 * and storeTrain. Combining and splitting by vehicle also mark the source trains TERMINATED. Only
 * the two build methods are synchronized; the maps are plain HashMaps.
 */
package cymenia.rollingstock.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.Train;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.UnitDefinition;
import cymenia.rollingstock.dto.UnitDefinitionReversePair;
import cymenia.rollingstock.dto.Vehicle;
import cymenia.rollingstock.dto.VehicleDefinition;

public class RollingStockService implements IRollingStockService {

	/**
	 * Package-private, so ServiceUtility creates the instance and supplies the id source.
	 */
	RollingStockService(ServiceUtility serviceUtility) {
		this.serviceUtility = serviceUtility;
	}

	@Override
	public UnitDefinition storeDefinition(UnitDefinition inDef) {
		// A definition that already has an id keeps it, so storing it again overwrites its entry
		// in definitionMap.
		if (inDef.getId() == null) {
			inDef.setPersistedId(serviceUtility.generateId());
		}
		definitionMap.put(inDef.getId(), inDef);

		// Train definitions are also indexed by code, where a later one with the same code
		// replaces the earlier. They are appended to their class's list, which is created on first
		// use.
		if (inDef instanceof TrainDefinition) {
			TrainDefinition trainDef = (TrainDefinition) inDef;
			trainDefinitionMap.put(inDef.getCode(), trainDef);

			TrainClass trainClass = trainDef.getTrainClass();
			List<TrainDefinition> definitions = trainClassDefinitionMap.get(trainClass.getClassName());
			if (definitions == null) {
				definitions = new ArrayList<TrainDefinition>();
				trainClassDefinitionMap.put(trainClass.getClassName(), definitions);
			}
			definitions.add(trainDef);
		}
		return inDef;
	}

	@Override
	public UnitDefinition findDefinition(Integer id) {
		return definitionMap.get(id);
	}

	@Override
	public TrainDefinition findTrainDefinitionByCode(String code) {
		return trainDefinitionMap.get(code);
	}

	@Override
	public TrainClass storeTrainClass(TrainClass trainClass) {
		// Class names are unique: if the name is already stored, the stored instance is returned
		// and the argument is neither kept nor given an id.
		if (trainClassMap.containsKey(trainClass.getClassName())) {
			return trainClassMap.get(trainClass.getClassName());
		}
		if (trainClass.getId() == null) {
			trainClass.setPersistedId(serviceUtility.generateId());
		}
		trainClassMap.put(trainClass.getClassName(), trainClass);

		return trainClass;
	}

	@Override
	public Collection<TrainClass> findAllTrainClasses() {
		// Returns the map's live value view, so later stores show up in it.
		return this.trainClassMap.values();
	}

	@Override
	public TrainClass findTrainClass(String className) {
		return this.trainClassMap.get(className);
	}

	@Override
	public Collection<VehicleDefinition> findAllVehicleDefinitions() {
		List<VehicleDefinition> vehicleDefinitions = new ArrayList<VehicleDefinition>();
		// Scans every stored definition and keeps only vehicle definitions, building a new list on
		// each call.
		for (UnitDefinition def : definitionMap.values()) {			
			if (def instanceof VehicleDefinition) {
				vehicleDefinitions.add((VehicleDefinition) def);				
			}
		}
		return vehicleDefinitions;
	}

	@Override
	public Collection<TrainDefinition> findTrainDefinitionsByClass(String className) {
		// With a name, returns that class's list, or null if no train definition of that class was
		// stored. With null, returns all train definitions indexed by code.
		if (className != null) {
			return trainClassDefinitionMap.get(className);
		}		
		return trainDefinitionMap.values();

	}

	@Override
	public synchronized SimpleTrain buildSimpleTrain(TrainDefinition trainDef, String number) {
		SimpleTrain train = SimpleTrain.create(number, trainDef);
		return storeTrain(train);
	}

	@Override
	public synchronized Train buildTrain(TrainDefinition trainDef, String number) {
		Train train = Train.create(number, trainDef);
		// Each vehicle of the new train is stored first so it gets an id, then the train itself.
		for (Vehicle vehicle : train.getVehicles()) {
			storeVehicle(vehicle);
		}
		return (Train) storeTrain(train);
	}

	@Override
	public Train combine(Train[] trains, String number, String code) {
		// Fewer than two trains yields null instead of a train.
		if (trains.length < 2) {
			return null;
		}
		TrainDefinition trainDef = combineTrainDefinition(trains, code);

		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		// Vehicles are concatenated in array order, and each source train is marked terminated.
		for (Train t : trains) {
			vehicles.addAll(t.getVehicles());
			t.setStatus(SimpleTrain.TERMINATED);
		}

		Train train = Train.createWithVehicles(number, vehicles, trainDef);
		return (Train) storeTrain(train);
	}
	
	
	
	/**
	 * The description joins the source codes with "+"; for example, codes A, B and C give "A+B+C".
	 * The class is taken from the first train.
	 */
	private TrainDefinition combineTrainDefinition(Train[] trains, String code) {		
		//default "code"??
		StringBuffer sb = new StringBuffer(trains[0].getDefinition().getCode());
		for (int i = 1; i < trains.length; i++) {
			sb.append("+");
			sb.append(trains[i].getDefinition().getCode());
		}
		TrainDefinition trainDef = TrainDefinition.createTrainDefinition(code, sb.toString(), trains[0].getDefinition().getTrainClass());
		
		// Each source definition becomes a sub-unit together with its train's reversed flag, which
		// splitByUnitDefinition later reads.
		for (Train t : trains) {
			trainDef.addUnitDefintion(t.getDefinition(), t.isReversed());			
		}		
		return (TrainDefinition) storeDefinition(trainDef);
	}
	
	

	@Override
	public List<Train> splitByVehicle(Train train, int index, String number1, String code1,  String number2, String code2) {
		List<Train> trainList = new ArrayList<Train>();
		
		int originalSize = train.getVehicles().size();
		
		// Valid indices run from 1 to size-1, so both parts get at least one vehicle. For example,
		// with 5 vehicles, index 2 gives vehicles 0-1 and 2-4.
		if (index <= 0 || index >= originalSize) {
			return null;
		}
		
		List<Vehicle> vehicles1 = new ArrayList<Vehicle>();
		List<Vehicle> vehicles2 = new ArrayList<Vehicle>();
		
		// The subList views are copied into new lists, so the parts do not depend on the original
		// train's list.
		vehicles1.addAll(train.getVehicles().subList(0, index));
		vehicles2.addAll(train.getVehicles().subList(index, train.getVehicles().size()));
		
		Train train1 = buildSplitedTrain(train, vehicles1, index, number1, code1);		
		trainList.add(train1);
		
		Train train2 = buildSplitedTrain(train, vehicles2, index, number2, code2);
		trainList.add(train2);		
		
		// The original is terminated only after both parts are built and stored.
		train.setStatus(SimpleTrain.TERMINATED);
				
		return Collections.unmodifiableList(trainList);
	
	}
	
	@Override
	public List<Train> splitByUnitDefinition(Train train) {
		List<Train> trainList = new ArrayList<Train>();
		
		int start = 0;
		int end = 0;
		// Walks the sub-units in order and takes a run of vehicles sized by each sub-definition's
		// vehicle count. For example, counts 3 and 2 take indices 0-2, then 3-4.
		for (UnitDefinitionReversePair<UnitDefinition, Boolean> defPair : train.getDefinition().getUnitDefinitions()) {
			// Any sub-unit that is not a train definition makes the call return null, even after
			// earlier parts were already built and stored.
			if (!(defPair.getDefinition() instanceof TrainDefinition)) {
				//only "sub" definition of type TrainDefinition 
				//if the above is true, then you have split it as much as you can
				return null;				
			}
			TrainDefinition trainDef = (TrainDefinition) defPair.getDefinition();						
			List<Vehicle> vehicles = new ArrayList<Vehicle>();			
			end = start + trainDef.getVehicleCount();
			vehicles.addAll(train.getVehicles().subList(start, end));
			
			// For a reversed sub-unit, the vehicle run is flipped and the new train is marked
			// reversed.
			if (defPair.isReversed()) {
				Collections.reverse(vehicles);
			}
			
			Train splitedTrain = Train.createWithVehicles("_TODO", vehicles, (TrainDefinition)defPair.getDefinition());
			if (defPair.isReversed()) {
				splitedTrain.Reverse();
			}			
						
			storeTrain(splitedTrain);
			trainList.add(splitedTrain);				
			
			// The next sub-unit starts where this one ended.
			start = end;
		}		
		
		return Collections.unmodifiableList(trainList);
	}
	
	/**
	 * Both parts get the parent's description with the same split index appended, and a fresh
	 * definition under the given code.
	 */
	private Train buildSplitedTrain(SimpleTrain train, List<Vehicle> vehicles, int index, String number, String code) {	
		StringBuffer sb = new StringBuffer(train.getDefinition().getDescription());
		sb.append("Futher be splited at vehicle ");
		sb.append(index);
		sb.append(".");		
		String description = sb.toString();
		
		TrainDefinition trainDef = TrainDefinition.createTrainDefinition(code, description, train.getDefinition().getTrainClass());
		
		// Each vehicle's own definition becomes a non-reversed sub-unit, in vehicle order.
		for (Vehicle vehicle : vehicles) {
			//dubbelkolla
			trainDef.addUnitDefintion(vehicle.getDefinition(), false);			
		}
		
		// The definition is stored, and so gets an id and is indexed by code and class, before the
		// train that refers to it.
		storeDefinition(trainDef);
		Train splitedTrain = Train.createWithVehicles(number, vehicles, trainDef);
		
		return (Train) storeTrain(splitedTrain);		
	}

	@Override
	public Vehicle storeVehicle(Vehicle inVehicle) {
		// Only an id-less vehicle draws a new id; an existing id is kept and its map entry
		// overwritten.
		if (inVehicle.getId() == null) {
			inVehicle.setPersistedId(serviceUtility.generateId());
		}
		vehicleMap.put(inVehicle.getId(), inVehicle);

		return inVehicle;
	}

	@Override
	public SimpleTrain storeTrain(SimpleTrain inTrain) {
		// Same id rule as storeVehicle; this is also the step that gives trains from build,
		// combine and split their ids.
		if (inTrain.getId() == null) {
			inTrain.setPersistedId(serviceUtility.generateId());
		}
		trainMap.put(inTrain.getId(), inTrain);

		return inTrain;
	}

	@Override
	public SimpleTrain findTrain(Integer id) {
		return trainMap.get(id);
	}

	/**
	 * Primary stores, keyed by generated id.
	 */
	private Map<Integer, UnitDefinition> definitionMap = new HashMap<Integer, UnitDefinition>();
	private Map<Integer, Vehicle> vehicleMap = new HashMap<Integer, Vehicle>();
	private Map<Integer, SimpleTrain> trainMap = new HashMap<Integer, SimpleTrain>();

	/**
	 * Secondary indexes: train definitions by code, classes by name, and per-class lists of train
	 * definitions.
	 */
	private Map<String, TrainDefinition> trainDefinitionMap = new HashMap<String, TrainDefinition>();
	private Map<String, TrainClass> trainClassMap = new HashMap<String, TrainClass>();
	private Map<String, List<TrainDefinition>> trainClassDefinitionMap = new HashMap<String, List<TrainDefinition>>();
	
	/**
	 * One counter serves all four kinds of object, so the ids it hands out do not repeat across
	 * them.
	 */
	private ServiceUtility serviceUtility;

	

	

}
