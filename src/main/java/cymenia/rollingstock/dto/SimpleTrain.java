/*
 * Represents one numbered train bound to its TrainDefinition, with a one-way status lifecycle and
 * a separate pending flag that pend sets and wakeUp clears. Instances come from create, which
 * registers the new train in the definition's instance list. The protected constructor does not
 * register, so a subclass factory has to do that itself.
 */
package cymenia.rollingstock.dto;

import cymenia.common.IdObject;

public class SimpleTrain extends IdObject implements IUnit {

	public static SimpleTrain create(String number, TrainDefinition trainDef) {
		// We want to guarantee that the definition knows about the instance
		SimpleTrain train = new SimpleTrain(number, trainDef);
		// Without this call the definition's instance list would not contain the train.
		trainDef.addInstance(train);
		return train;
	}
	
	protected SimpleTrain(String number, TrainDefinition trainDef) {
		super();
		this.id = null;
		this.number = number;
		// TODO: Better use a SimpleTrainDefinition
		trainDefinition = trainDef;
	}
	
	public String getNumber() {
		return number;
	}

	public TrainDefinition getDefinition() {
		return trainDefinition;
	}
	
	public int getStatus() {
		return status;
	}

	public void pend() {
		isPending = true;
	}
	
	public void wakeUp() {
		isPending = false;
	}
	
	public boolean isPending() {
		return isPending;
	}
	
	/**
	 * Allowed moves are INACTIVE to ACTIVE or TERMINATED, and ACTIVE to TERMINATED. Any other
	 * move, including a repeat of the current status or any move out of TERMINATED, returns false
	 * and leaves the status as it was. E.g. ACTIVE followed by setStatus(INACTIVE) returns false.
	 */
	public boolean setStatus(int status) {
		switch (this.status) {
		case INACTIVE:
			if (status != ACTIVE && status != TERMINATED)
				return false;
			break;
		case ACTIVE:
			if (status != TERMINATED)
				return false;
			break;
		default:
			return false;
		}
		
		this.status = status;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(trainDefinition.getTrainClass().getClassName());
		sb.append(" ");
		sb.append(number);
		return sb.toString();
	}

	public static final int INACTIVE = 0;
	public static final int ACTIVE = 1;
	public static final int TERMINATED = 3;
	
	private int status = INACTIVE;
	private String number;
	private TrainDefinition trainDefinition;
	private static final long serialVersionUID = 1L;
	
	private boolean isPending = false;

}
