/*
 * Describes one vehicle type: identity, dimensions, masses, speed limit, resistance,
 * tractive-effort entries, mass factor and couplers, mostly through plain getters and setters. As
 * a UnitDefinition it expands to itself. generateVehicles builds one Vehicle registered with this
 * definition, and generateVehicleDefinitions returns a list that holds only this. Total mass is
 * derived from empty mass plus maximal loading.
 */
package cymenia.rollingstock.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Percentage;
import cymenia.units.Velocity;

public class VehicleDefinition extends UnitDefinition {
	
	/**
	 * The id is passed as null; this factory is the only public way to build one, since both
	 * constructors are private.
	 */
	public static VehicleDefinition createVehicleDefinition(String code, String name, String description, boolean hasTractive) {
		return new VehicleDefinition(null, code, name, description, hasTractive);
	}
	
	@Override
	List<Vehicle> generateVehicles() {
		List<Vehicle> units = new ArrayList<Vehicle>();
		Vehicle vehicle = Vehicle.create(this);
		units.add(vehicle);
		return units;
	}

	@Override
	public List<VehicleDefinition> generateVehicleDefinitions() {
		List<VehicleDefinition> vehicleDefs = new ArrayList<VehicleDefinition>();
		vehicleDefs.add(this);
		return vehicleDefs;
	}
	
	@Override
	public Length getLength() {
		return length;
	}
	
	@Override
	public Mass getTotalMass() {
		// Sums in tons, e.g. 22 t empty and 30 t loading give 52 t. maximalLoading defaults to 0
		// t, so an unset loading gives just the empty mass. emptyMass has no default, so it needs
		// setting before this call.
		return Mass.fromTon(emptyMass.getTon() + maximalLoading.getTon());
	}
	
	@Override
	public String toString() {
		return name;
	}

	private VehicleDefinition(Integer id, String code) {
		super();
		this.id = id;
		this.code = code;
	}

	private VehicleDefinition(Integer id, String code, String name, String description, boolean hasTractive) {
		super();
		this.id = id;
		this.code = code;
		this.name = name;
		this.description = description;
		this.hasTractive = hasTractive;
	}
	
	@Override
	public Integer getId() {
		return id;
	}
	
	@Override
	public String getCode() {
		// Returns this class's own code field, which both constructors set.
		return code;
	}

	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}

	public boolean hasTractive() {
		return hasTractive;
	}
	
	public void setTractive(boolean hasTractive) {
		this.hasTractive = hasTractive;
	}
	
	public Mass getEmptyMass() {
		return emptyMass;
	}

	public void setEmptyMass(Mass emptyMass) {
		this.emptyMass = emptyMass;
	}

	public Mass getMaximalLoading() {
		return maximalLoading;
	}

	public void setMaximalLoading(Mass maximalLoading) {
		this.maximalLoading = maximalLoading;
	}

	public void setLength(Length length) {
		this.length = length;
	}

	public Length getWidth() {
		return width;
	}

	public void setWidth(Length width) {
		this.width = width;
	}

	public Length getHeight() {
		return height;
	}

	public void setHeight(Length height) {
		this.height = height;
	}

	public Velocity getMaxVelocity() {
		return maxVelocity;
	}
	
	/**
	 * Stores the result of Velocity.copy rather than the argument itself.
	 */
	public final void setMaxVelocity(Velocity highestSpeed) {
		this.maxVelocity = Velocity.copy(highestSpeed);
	}

	public ResistanceCoefficient getResistanceCoefficient() {
		return resistanceCoefficient;
	}

	public void setResistanceCoefficient(ResistanceCoefficient resistanceCoefficient) {
		this.resistanceCoefficient = resistanceCoefficient;
	}

	public List<TractiveEffect> getTractiveEfforts() {
		return tractiveEfforts;
	}

	/**
	 * Replaces the list reference; getTractiveEfforts hands out that same list, so edits made by
	 * callers change this definition.
	 */
	public void setTractiveEfforts(List<TractiveEffect> tractiveEfforts) {
		this.tractiveEfforts = tractiveEfforts;
	}

	public Percentage getMassFactor() {
		return massFactor;
	}

	public void setMassFactor(Percentage massFactor) {
		this.massFactor = massFactor;
	}

	public CupplingType getCupplerFront() {
		return cupplerFront;
	}

	public void setCupplerFront(CupplingType cupplerFront) {
		this.cupplerFront = cupplerFront;
	}

	public CupplingType getCupplerRear() {
		return cupplerRear;
	}

	public void setCupplerRear(CupplingType cupplerRear) {
		this.cupplerRear = cupplerRear;
	}

	private String code = null;
	private String name = null;
	private String description = null;
	private boolean hasTractive = false;
	private Mass emptyMass;
	private Mass maximalLoading = Mass.fromTon(0);
	private Length length;
	private Length width;
	private Length height;
	private Velocity maxVelocity;
	private ResistanceCoefficient resistanceCoefficient;
	/**
	 * Starts empty rather than null, so getTractiveEfforts returns a usable list even if it is
	 * never set.
	 */
	private List<TractiveEffect> tractiveEfforts = new ArrayList<TractiveEffect>();
	private Percentage massFactor;
	private CupplingType cupplerFront;
	private CupplingType cupplerRear;
	
	private static final long serialVersionUID = 1L;
}
