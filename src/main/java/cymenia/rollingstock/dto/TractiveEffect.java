/*
 * Holds two velocity and force end points, (startV, startF) and (endV, endF), with no setters;
 * VehicleDefinition keeps a list of these for each vehicle type.
 */
package cymenia.rollingstock.dto;

import cymenia.units.Force;
import cymenia.units.Velocity;

public class TractiveEffect {

	public TractiveEffect(Velocity startV, Velocity endV, Force startF, Force endF) {
		this.startV = startV;
		this.endV = endV;
		this.startF = startF;
		this.endF = endF;
	}

	public Velocity getStartV() {
		return startV;
	}

	public Velocity getEndV() {
		return endV;
	}

	public Force getStartF() {
		return startF;
	}

	public Force getEndF() {
		return endF;
	}

	private Velocity startV;
	private Velocity endV;
	private Force startF;
	private Force endF;
}
