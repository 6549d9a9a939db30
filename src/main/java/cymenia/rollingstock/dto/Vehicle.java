/*
 * A single vehicle instance of a VehicleDefinition, built only through the package-private create,
 * which registers it with its definition. A train assigns its position later.
 */
package cymenia.rollingstock.dto;

import cymenia.common.IdObject;

public class Vehicle extends IdObject implements IUnit {
	
	static Vehicle create(VehicleDefinition vehicleDef) {
		Vehicle vehicle = new Vehicle(vehicleDef);
		vehicleDef.addInstance(vehicle);
		return vehicle;
	}
	
	private Vehicle(VehicleDefinition vehicleDef) {
		super();
		this.id = null;
		vehicleDefinition = vehicleDef;
	}
	
	
	@Override
	public VehicleDefinition getDefinition() {
		return vehicleDefinition;
	}
	
	public int getSequenceInTrain() {
		return sequenceInTrain;
	}

	void setSequenceInTrain(int sequence) {
		this.sequenceInTrain = sequence;
	}

	/**
	 * -1 means no train has numbered this vehicle yet.
	 */
	private int sequenceInTrain = -1;
	
	private VehicleDefinition vehicleDefinition;
	
	private static final long serialVersionUID = 1L;

}
