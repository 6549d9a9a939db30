/*
 * Declares no operations; its comment marks it for vehicle-specific services.
 */
package cymenia.rollingstock.service;

public interface IVehicleService {
	/*
	 * Vehicle-specific 
	 */
}
