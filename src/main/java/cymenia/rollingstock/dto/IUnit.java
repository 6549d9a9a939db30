/*
 * Common contract for trains and vehicles: each returns its definition.
 */
package cymenia.rollingstock.dto;

public interface IUnit {
	public abstract UnitDefinition getDefinition();
}
