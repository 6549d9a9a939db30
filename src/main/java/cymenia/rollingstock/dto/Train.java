/*
 * A SimpleTrain that also owns an ordered list of vehicles, and tells each vehicle its index
 * through setSequenceInTrain. Both factories fill the list, number it from 0 and register the
 * train with its definition. Reverse flips the order, renumbers the vehicles and toggles
 * isReversed, so indexes keep matching list positions.
 */
package cymenia.rollingstock.dto;

import java.util.Collections;
import java.util.List;

public class Train extends SimpleTrain implements IUnit {
	
	public static Train create(String number, TrainDefinition trainDef) {
		Train train = new Train(number, trainDef);
		train.vehicles = trainDef.generateVehicles();
		for (int i = 0; i < train.vehicles.size(); i++) 
			train.vehicles.get(i).setSequenceInTrain(i);
		trainDef.addInstance(train);
		return train;
	}

	public static Train createWithVehicles(String number, List<Vehicle> vehicles, TrainDefinition trainDef) {
		Train train = new Train(number, trainDef);
		// The caller's list is kept as is, not copied, so Reverse also reorders the caller's list.
		train.vehicles = vehicles;
		for (int i = 0; i < train.vehicles.size(); i++) 
			train.vehicles.get(i).setSequenceInTrain(i);
		trainDef.addInstance(train);
		return train;
	}
	
	private Train(String number, TrainDefinition trainDef) {
		super(number, trainDef);
	}
	
	public boolean isReversed() {
		return isReversed;
	}
	
	/**
	 * This method returns an unmodifiable list.<br>
	 * Use Reverse() instead.
	 * @return
	 */
	public List<Vehicle> getVehicles() {
		return Collections.unmodifiableList(vehicles);
	}
	
	/**
	 * E.g. A,B,C becomes C,B,A, with C at sequence 0 and A at 2; a second call restores both the
	 * order and the flag.
	 */
	public void Reverse() {
		Collections.reverse(vehicles);
		for (int i = 0; i < vehicles.size(); i++) 
			vehicles.get(i).setSequenceInTrain(i);
		isReversed = !isReversed;
	}
	
	private boolean isReversed = false;
	private List<Vehicle> vehicles = null;	
	
	private static final long serialVersionUID = 1L;

}
