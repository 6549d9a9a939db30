package cymenia.rollingstock.etcs.transmissionmodule.dto;

import cymenia.rollingstock.etcs.dto.ITransmissionModule;

/**
 * Specific transmission module
 * 
 *
 */
public class SpecificTransmissionModule implements ITransmissionModule {
	//TODO
	//attributes:
	//	-installedVersion (aka "Type")
	//connectedTBD:
	//	-Juridiskt Kontrollerande Enhet Hjul (Tachometer)
	//  -Juridiskt Kontrollerande Hastighet (Hastighetsmätare)
	//  -EuroRadio
	//  -EurobaliseAntenna (if more than 1)
	//  -TrainIntegrityUnit

	//interfaces:
	//	-SO (Specific transmission module Operational)
	//	-T1 (Transparent load transfer)
	//  -GSM-R
	
	//features:
	//	-Filtrerar information från BO och LO, endast viss information ska sändas vidare
	//	-Separera inkommande information till GSM-R, Eurobalise-antenn och Euroloop-antenn
		
}
