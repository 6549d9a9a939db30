package cymenia.rollingstock.etcs.transmissionmodule.dto;

import cymenia.rollingstock.etcs.dto.ITransmissionModule;

/**
 * Loop transmission module
 * 
 *
 */
public class LoopTransmissionModule implements ITransmissionModule {
	//TODO
	//attributes:
	//	-installedVersion (aka "Type")
	//connectedTBD:
	//	-Juridiskt Kontrollerande Enhet Hjul (Tachometer)
	//  -Juridiskt Kontrollerande Hastighet (Hastighetsmätare)
	//  -EuroRadio
	//  -TrainIntegrityUnit
	
	//interfaces:
	//	-LO (Loop Operational)
	//  -GSM-R
	
	//features:
	//	-Filtrerar information, endast viss information ska sändas vidare

}
