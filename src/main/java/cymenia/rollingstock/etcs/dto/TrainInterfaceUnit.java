package cymenia.rollingstock.etcs.dto;

public class TrainInterfaceUnit {
	//TBD
	//future - will most likely be attached to the balise transmission module
}
