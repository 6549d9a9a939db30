package cymenia.rollingstock.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import cymenia.atp.ATPSystem;
import cymenia.units.Acceleration;
import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Velocity;

public class TrainDefinition extends UnitDefinition {

	public static TrainDefinition createTrainDefinition(String code, String description, TrainClass trainClass) {
		TrainDefinition trainDef = new TrainDefinition(null, code, description);
		trainDef.trainClass = trainClass;

		return trainDef;
	}
	
	List<Vehicle> generateVehicles() {
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		for (UnitDefinitionReversePair<UnitDefinition, Boolean> pair : unitDefs) {
			int start = vehicles.size();
			vehicles.addAll(pair.getDefinition().generateVehicles());
			// TODO: more elegants solution
			if (pair.isReversed())
				Collections.reverse(vehicles.subList(start, vehicles.size()));
		}
		return vehicles;
	}
	
	@Override
	public List<VehicleDefinition> generateVehicleDefinitions() {
		List<VehicleDefinition> vehicleDefs = new ArrayList<VehicleDefinition>();
		for (UnitDefinitionReversePair<UnitDefinition, Boolean> pair : unitDefs) {
			int start = vehicleDefs.size();
			vehicleDefs.addAll(pair.getDefinition().generateVehicleDefinitions());
			// TODO: more elegants solution
			if (pair.isReversed())
				Collections.reverse(vehicleDefs.subList(start, vehicleDefs.size()));
		}
		return vehicleDefs;
	}
	
	public TrainClass getTrainClass() {
		return trainClass;
	}
	
	@Override
	public Length getLength() {
		// TODO : Needs testing!
		double meter = 0.0;
		for (UnitDefinitionReversePair<UnitDefinition, Boolean> pair : unitDefs) {
			meter += pair.getDefinition().getLength().getMeter();
		}
		return Length.fromMeter(meter);
	}

	@Override
	public Mass getTotalMass() {
		double kg = 0.0;
		for (UnitDefinitionReversePair<UnitDefinition, Boolean> pair : unitDefs) {
			kg += pair.getDefinition().getTotalMass().getKilogram();
		}
		return Mass.fromKilogram(kg);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(code);
		sb.append(": ");
		sb.append(description);
		return sb.toString();
	}
	
	public ResistanceCoefficient getResistanceCoefficient() {
		// TODO: Needs testing!
		double factorA = 0.0;
		double factorB = 0.0;
		double factorC = 0.0;
		for (VehicleDefinition vehicleDef : generateVehicleDefinitions()) {
			factorA += vehicleDef.getResistanceCoefficient().getConstantFactor().getNewton();
			factorB += vehicleDef.getResistanceCoefficient().getLinearFactor();
			factorC += vehicleDef.getResistanceCoefficient().getQuadraticFactor();
		}
		return new ResistanceCoefficient(factorA, factorB, factorC);
	}
	
	public void setATPSystem(ATPSystem system) {
		suporrtedATP.add(system);
	}
	
	public boolean isSupport(ATPSystem system) {
		return suporrtedATP.contains(system);
	}
	
	/**
	 * The maximum velocity is the highest possible velocity for the train which
	 * is the minimum value of the maximum velocities of the used vehicle defintions.
	 * 
	 * @return maximum velocity of this train
	 */
	public Velocity getMaxVelocity() {
		// TODO: Needs testing
		double max = Double.MAX_VALUE;
		for (UnitDefinitionReversePair<UnitDefinition, Boolean> pair : unitDefs) {
			for (VehicleDefinition vehicleDef : pair.getDefinition().generateVehicleDefinitions()) {
				max = Math.min(vehicleDef.getMaxVelocity().getMeterPerSecond(), max);
			}
		}
		return Velocity.fromMeterPerSecond(max);
	}
	
	public Acceleration getMaxAcceleration() {
		return maxAcceleration;
	}

	public void setMaxAcceleration(Acceleration maxAcceleration) {
		this.maxAcceleration = maxAcceleration;
	}

	public Acceleration getMaxDeacceleration() {
		return maxBraking;
	}

	public void setMaxBraking(Acceleration masBraking) {
		this.maxBraking = masBraking;
	}

	private TrainDefinition(Integer id, String code) {
		super();
		this.id = id;
		this.code = code;
	}

	private TrainDefinition(Integer id, String code, String description) {
		super();
		this.id = id;
		this.code = code;
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * This method returns an unmodifiable list.<br>
	 * Use add(..)/remove(..) instead.
	 * @return
	 */
	public List<UnitDefinitionReversePair<UnitDefinition, Boolean>> getUnitDefinitions() {
		return Collections.unmodifiableList(unitDefs);
	}
	
	public boolean addUnitDefintion(UnitDefinition unitDef) {
		return addUnitDefintion(unitDef, false);
	}

	/**
	 * To allow changes in the train definition returns true if the definition has not
	 * already been used for a train but the definition was successfully added.
	 * 
	 * TODO: Check for compatibility of the unit definition
	 * @param unitDef
	 * @return
	 */
	public boolean addUnitDefintion(UnitDefinition unitDef, boolean isReversed) {
		if (instances.isEmpty()) {
			unitDefs.add(new UnitDefinitionReversePair<UnitDefinition, Boolean>(unitDef, isReversed));
			return true;
		}
		return false;
	}

	/**
	 * To allow changes in the train definition returns true if the definition has not
	 * already been used for a train but the definition was successfully removed.
	 * 
	 * @param unitDef
	 * @return
	 */
	public boolean removeUnitDefinition(UnitDefinition unitDef) {
		if (instances.isEmpty()) {
			// the list holds pairs, so the pair wrapping the definition has to be removed
			for (int i = 0; i < unitDefs.size(); i++) {
				if (Objects.equals(unitDef, unitDefs.get(i).getDefinition())) {
					unitDefs.remove(i);
					break;
				}
			}
			return true;
		}
		return false;
	}

	public int getVehicleCount() {
		return generateVehicles().size();
	}
	
	private String description = null;
	private List<UnitDefinitionReversePair<UnitDefinition, Boolean>> unitDefs = new ArrayList<UnitDefinitionReversePair<UnitDefinition, Boolean>>();
	private Acceleration maxAcceleration = Acceleration.fromMeterPerSquareSecond(1.0); // [m/s^2]
	private Acceleration maxBraking = Acceleration.fromMeterPerSquareSecond(-1.0); // [m/s^2]
	private TrainClass trainClass;
	private Set<ATPSystem> suporrtedATP = new HashSet<ATPSystem>();

	private static final long serialVersionUID = 1L;
	
}
