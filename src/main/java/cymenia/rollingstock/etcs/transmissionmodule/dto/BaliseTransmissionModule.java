package cymenia.rollingstock.etcs.transmissionmodule.dto;

import cymenia.rollingstock.etcs.dto.ITransmissionModule;

/**
 * Balise transmission module. This module receives information from Eurobalises passed.
 * (If more then 1 antenna is attached to the TMM, this module receives information from all passed balise groups)
 * 
 *
 */
public class BaliseTransmissionModule implements ITransmissionModule {
	//TODO
	//attributes:
	//	-installedVersion (aka "Type")
	//connectedTBD:
	//	-Juridiskt Kontrollerande Enhet Hjul (Tachometer)
	//  -Juridiskt Kontrollerande Hastighet (Hastighetsmätare)
	//  -EurobaliseAntenna (if more than 1)
	//  -TrainIntegrityUnit

	//interfaces:
	//	-BO (Balise Operational)
	
	//features:
	//	-Filtrerar information, endast viss information ska sändas vidare
	
}
