package cymenia.rollingstock.etcs.dto;

public interface ITransmissionModule {
	//future
	
	//balise transmission module
	//loop transmission module
	//specific transmission module
	//balise and specific transmission module
}
