/*
 * Base for definitions of trains and vehicles. Subclasses supply length, total mass and the
 * vehicles or vehicle definitions they expand to. This class keeps a code and every unit
 * registered through addInstance.
 */
package cymenia.rollingstock.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.units.Length;
import cymenia.units.Mass;

public abstract class UnitDefinition extends IdObject {
	
	public abstract Length getLength();
	public abstract Mass getTotalMass();
	abstract List<Vehicle> generateVehicles();
	public abstract List<VehicleDefinition> generateVehicleDefinitions();
	
	public String getCode() {
		return code;
	}
	
	protected void addInstance(IUnit unit) {
		instances.add(unit);
	}
	
	protected String code = null;
	
	protected List<IUnit> instances = new ArrayList<IUnit>();
	
	private static final long serialVersionUID = 1L;
}
