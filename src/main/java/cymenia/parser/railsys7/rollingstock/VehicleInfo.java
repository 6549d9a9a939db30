/*
 * Holds one wagon's length, top speed and mass as final fields and exposes them through the
 * rolling stock info interface.
 */
package cymenia.parser.railsys7.rollingstock;

import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Velocity;

/**
 * a wagon ("Wg" line) of a RailSys train definition
 */
public class VehicleInfo implements IRollingStockInfo {
	private final Length length;
	private final Velocity vMax;
	private final Mass mass;

	/**
	 * Package-private, so only code in the rollingstock package can build wagons; super() calls
	 * Object.
	 */
	VehicleInfo(Length length, Velocity vMax, Mass mass) {
		super();
		this.length = length;
		this.vMax = vMax;
		this.mass = mass;
	}

	@Override
	public Velocity getMaxVelocity() {
		return vMax;
	}

	@Override
	public Mass getMass() {
		return mass;
	}

	@Override
	public Length getLength() {
		return length;
	}

}
