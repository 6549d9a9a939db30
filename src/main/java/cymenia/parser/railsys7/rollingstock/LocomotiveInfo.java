/*
 * Holds one locomotive read from a rolling-stock file. Length, top speed, mass and the ATP list
 * are fixed at construction. The resistance coefficient and tractive efforts are added afterwards
 * through setters.
 */
package cymenia.parser.railsys7.rollingstock;

import java.util.List;

import cymenia.atp.ATPSystem;
import cymenia.rollingstock.dto.ResistanceCoefficient;
import cymenia.rollingstock.dto.TractiveEffect;
import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Velocity;

public class LocomotiveInfo implements IRollingStockInfo {
	private String id;
	private final Length length;
	private final Velocity vMax;
	private List<ATPSystem> atpSystems;
	private Mass mass;
	/**
	 * Stays null until setResistanceCoefficient is called; the reader passes null when the file
	 * had no LW line.
	 */
	private ResistanceCoefficient coefficient;
	private List<TractiveEffect> tractiveEfforts;

	/**
	 * Length and mass are rebuilt from their meter and kilogram values, so a null argument throws
	 * here. The ATP list is kept as the same reference that was passed in.
	 */
	LocomotiveInfo(String id, Length length, Velocity vMax, List<ATPSystem> atps, Mass mass) {
		super();
		this.id = id;
		this.length = Length.fromMeter(length.getMeter());
		this.vMax = Velocity.copy(vMax);
		this.atpSystems = atps;
		this.mass = Mass.fromKilogram(mass.getKilogram());
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the vMax
	 */
	@Override
	public Velocity getMaxVelocity() {
		return vMax;
	}

	/**
	 * @return the atpSystems
	 */
	public List<ATPSystem> getATPSystems() {
		// Returns the stored list itself, so changes made by a caller show up in this object.
		return atpSystems;
	}

	/**
	 * @return the mass
	 */
	@Override
	public Mass getMass() {
		return mass;
	}

	/**
	 * @return the length
	 */
	@Override
	public Length getLength() {
		return length;
	}

	/**
	 * @return the coefficient
	 */
	public ResistanceCoefficient getResistanceCoefficient() {
		return coefficient;
	}

	/**
	 * @param coefficient the coefficient to set
	 */
	public void setResistanceCoefficient(ResistanceCoefficient coefficient) {
		this.coefficient = coefficient;
	}

	/**
	 * @return the tractiveEfforts
	 */
	public List<TractiveEffect> getTractiveEfforts() {
		return tractiveEfforts;
	}

	/**
	 * @param tractiveEfforts the tractiveEfforts to set
	 */
	public void setTractiveEfforts(List<TractiveEffect> tractiveEfforts) {
		this.tractiveEfforts = tractiveEfforts;
	}

}
